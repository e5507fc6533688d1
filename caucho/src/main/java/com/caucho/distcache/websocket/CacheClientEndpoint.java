package com.caucho.distcache.websocket;

/**
 * One connection of a client to its cache server, opened when a request needs it.
 */
class CacheClientEndpoint implements WebSocketEndpoint
{
  private final CacheWebSocketClient _client;

  /**
   * Volatile because onOpen and onClose can run on a thread other than the request's.
   */
  private volatile CacheClientListener _listener;

  CacheClientEndpoint(CacheWebSocketClient client)
  {
    _client = client;
  }

  /**
   * The open connection's listener, connecting first if the client's state allows; null if the
   * server cannot be reached.
   */
  CacheClientListener openListener()
  {
    return openListener(false);
  }

  /**
   * As openListener, but tries to connect even while the server is taken for down.
   */
  CacheClientListener openListenerForce()
  {
    return openListener(true);
  }

  private CacheClientListener openListener(boolean isForce)
  {
    CacheClientListener listener = _listener;

    // After openConnection returns true, _listener is read again; it is still null if onOpen was
    // not called.
    if (listener == null && _client.openConnection(this, isForce))
      listener = _listener;

    return listener;
  }

  @Override
  public void onOpen(WebSocketSession session)
  {
    CacheClientListener listener = new CacheClientListener(_client, session);

    session.registerMessageListener(listener);

    _listener = listener;
  }

  @Override
  public void onClose(WebSocketSession session)
  {
    CacheClientListener listener = _listener;
    // Cleared before the listener hears onClose, so the next request opens a new connection while
    // the waiting gets go to another server.
    _listener = null;

    if (listener != null)
      listener.onClose();
  }

  void close()
  {
    // Closing the session leads to onClose, which clears the listener.
    CacheClientListener listener = _listener;

    if (listener != null)
      listener.close();
  }
}
