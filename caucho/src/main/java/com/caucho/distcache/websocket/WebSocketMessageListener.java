/*
 * Receives each incoming binary message as a stream, plus a close notification.
 */
package com.caucho.distcache.websocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives websocket messages.
 */
public interface WebSocketMessageListener
{
  public void onMessage(InputStream is)
    throws IOException;

  public void onClose();
}
