// Stand-in for the host server's output stream: prints text as UTF-8.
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
}
