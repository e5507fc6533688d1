/*
 * Holds a port number and whether it uses SSL, both fixed at construction.
 */
package com.caucho.network.listen;

/**
 * A listening port of a server.
 */
public class TcpPort
{
  private final int _port;
  private final boolean _isSSL;

  public TcpPort(int port, boolean isSSL)
  {
    _port = port;
    _isSSL = isSSL;
  }

  public int getPort()
  {
    return _port;
  }

  public boolean isSSL()
  {
    return _isSSL;
  }
}
