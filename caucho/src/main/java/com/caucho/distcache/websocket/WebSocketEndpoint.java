package com.caucho.distcache.websocket;

import java.io.IOException;

/**
 * A WebSocketEndpoint responds to a websocket connection.
 */
public interface WebSocketEndpoint
{
  /**
   * Called before any message is read, so register the listener here.
   */
  public void onOpen(WebSocketSession session)
    throws IOException;

  public void onClose(WebSocketSession session);
}
