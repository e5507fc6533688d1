package com.caucho.network.listen;

/**
 * A protocol served on a port: makes the connection that handles one accepted socket.
 */
public interface Protocol
{
  /**
   * Each accepted socket gets its own connection from this call, built on that socket's link.
   */
  public ProtocolConnection createConnection(SocketLink link);
}
