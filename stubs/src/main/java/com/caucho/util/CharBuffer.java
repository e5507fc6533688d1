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

  /**
   * Always a new buffer here, whereas the host's allocate reuses freed buffers and its close frees
   * the buffer; close in this stub leaves the buffer usable.
   */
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

  public CharBuffer(String s)
  {
    _sb = new StringBuilder(s);
  }

  public void clear()
  {
    _sb.setLength(0);
  }

  public int length()
  {
    return _sb.length();
  }

  public int getLength()
  {
    return _sb.length();
  }

  public char charAt(int i)
  {
    return _sb.charAt(i);
  }

  /**
   * A copy of the chars; they start at getOffset().
   */
  public char []getBuffer()
  {
    char []buffer = new char[_sb.length()];

    _sb.getChars(0, buffer.length, buffer, 0);

    return buffer;
  }

  public int getOffset()
  {
    return 0;
  }

  public String substring(int head)
  {
    return _sb.substring(head);
  }

  public String substring(int head, int tail)
  {
    return _sb.substring(head, tail);
  }

  public boolean equalsIgnoreCase(String s)
  {
    return _sb.toString().equalsIgnoreCase(s);
  }
}
