package com.caucho.distcache.websocket;

/**
 * The clients of the servers of one pod, in server order.
 */
class CacheClientPod
{
  private final CacheWebSocketClient []_clients;

  CacheClientPod(CacheWebSocketClient []clients)
  {
    // The array is kept as given; its order decides which server a key hash picks.
    _clients = clients;
  }

  CacheWebSocketClient []getClients()
  {
    return _clients;
  }
}
