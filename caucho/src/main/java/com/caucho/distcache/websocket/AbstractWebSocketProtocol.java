package com.caucho.distcache.websocket;

import com.caucho.network.listen.Protocol;

/**
 * A protocol whose connections are websocket sessions opened by a header handshake.
 */
public abstract class AbstractWebSocketProtocol implements Protocol
{
  /**
   * The header the client sends first and the server echoes.
   */
  protected abstract String getHeaderString();

  /**
   * The endpoint of a new connection.
   */
  protected abstract WebSocketEndpoint createEndpoint();

  /**
   * Shown in each connection's toString.
   */
  public abstract String getProtocolName();
}
