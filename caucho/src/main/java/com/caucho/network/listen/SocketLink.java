package com.caucho.network.listen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An accepted socket as a protocol sees it.
 */
public class SocketLink
{
  private final Socket _socket;
  private final InputStream _is;

  /**
   * The input stream may hold bytes already read past the port's own header.
   */
  public SocketLink(Socket socket, InputStream is)
  {
    _socket = socket;
    _is = is;
  }

  /**
   * Read from this stream, not the socket's own, or the bytes already read past the header are
   * lost.
   */
  public InputStream getInputStream()
  {
    return _is;
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    return _socket.getOutputStream();
  }
}
