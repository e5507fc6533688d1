// Stand-in for the host server's output stream: prints text as UTF-8, and ranges of chars one
// byte each, as the HMUX codes count them.
package com.caucho.vfs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WriteStream extends FilterOutputStream
{
  public WriteStream(OutputStream os)
  {
    super(os);
  }

  public void print(String s)
    throws IOException
  {
    write(s.getBytes("UTF-8"));
  }

  public void print(char ch)
    throws IOException
  {
    print(String.valueOf(ch));
  }

  public void println(String s)
    throws IOException
  {
    print(s);
    println();
  }

  public void println()
    throws IOException
  {
    write('\n');
  }

  public WriteStream(SocketStream stream)
  {
    this(stream.getOutputStream());
  }

  /**
   * Writes length chars of s from offset, one byte each.
   */
  public void print(String s, int offset, int length)
    throws IOException
  {
    for (int i = 0; i < length; i++) {
      write(s.charAt(offset + i));
    }
  }

  public void print(char []buffer, int offset, int length)
    throws IOException
  {
    print(new String(buffer, offset, length), 0, length);
  }
}
