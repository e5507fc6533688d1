// Stand-in for the host server's reusable character buffer.
package com.caucho.util;

public class CharBuffer
{
  private final StringBuilder _sb;

  public CharBuffer()
  {
    _sb = new StringBuilder();
  }

  public CharBuffer(int capacity)
  {
    _sb = new StringBuilder(Math.max(capacity, 16));
  }

  public static CharBuffer allocate()
  {
    return new CharBuffer();
  }

  public CharBuffer append(String s)
  {
    _sb.append(s);
    return this;
  }

  public CharBuffer append(char ch)
  {
    _sb.append(ch);
    return this;
  }

  public CharBuffer append(long value)
  {
    _sb.append(value);
    return this;
  }

  public String close()
  {
    return _sb.toString();
  }

  @Override
  public String toString()
  {
    return _sb.toString();
  }
}
