/*
 * Accepts client connections on a cache server: each opened session gets its own
 * CacheServerListener registered to receive its messages, and closing the endpoint closes the
 * session.
 */
package com.caucho.distcache.websocket;

import java.io.IOException;

/**
 * ServerEndpoint for the clients to connect to the servers.
 */
public class CacheServerEndpoint implements WebSocketEndpoint {
  private TieredCacheWebSocketProtocol _protocol;
    
  CacheServerEndpoint(TieredCacheWebSocketProtocol protocol)
  {
    _protocol = protocol;
  }

  @Override
  public void onOpen(WebSocketSession session)
    throws IOException
  {
    CacheServerListener listen
      = new CacheServerListener(_protocol, session);
    
    session.registerMessageListener(listen);
  }

  @Override
  public void onClose(WebSocketSession session)
  {
    session.close();
  }
}
