// Stand-in for the host server's connected socket.
package com.caucho.vfs;

import java.io.IOException;
import java.net.Socket;

public class QSocket
{
  private final Socket _s;
  private final SocketStream _stream;

  public QSocket(Socket s)
    throws IOException
  {
    _s = s;
    _stream = new SocketStream(s);
  }

  public SocketStream getStream()
  {
    return _stream;
  }

  public void close()
    throws IOException
  {
    _s.close();
  }
}
