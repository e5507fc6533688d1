package com.caucho.distcache.websocket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A websocket session that sends binary messages and dispatches
 * received messages to a registered listener.
 */
public interface WebSocketSession
{
  /**
   * Only one listener is kept. Registering again replaces the previous listener.
   */
  public void registerMessageListener(WebSocketMessageListener listener);
  
  public OutputStream startBinaryMessage()
    throws IOException;
  
  public void close();
}
