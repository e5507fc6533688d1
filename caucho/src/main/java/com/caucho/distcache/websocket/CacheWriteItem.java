package com.caucho.distcache.websocket;

/**
 * Api for an item sent to the WebSocket writer 
 */
interface CacheWriteItem
{
  /**
   * Writes this item onto the WebSocket connection.
   */
  void writeWebsocket();
}
