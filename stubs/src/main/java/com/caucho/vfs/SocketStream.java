// Stand-in for the host server's socket stream: the buffered input and output of a socket, which
// a ReadStream and a WriteStream share.
package com.caucho.vfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketStream
{
  private final InputStream _is;
  private final OutputStream _os;

  public SocketStream(Socket s)
    throws IOException
  {
    _is = new BufferedInputStream(s.getInputStream());
    _os = new BufferedOutputStream(s.getOutputStream());
  }

  public InputStream getInputStream()
  {
    return _is;
  }

  public OutputStream getOutputStream()
  {
    return _os;
  }
}
