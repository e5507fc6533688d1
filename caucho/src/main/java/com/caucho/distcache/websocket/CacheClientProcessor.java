package com.caucho.distcache.websocket;

import com.caucho.env.actor.AbstractActorProcessor;

/**
 * Sends the queued requests of a client over its own connection.
 */
class CacheClientProcessor extends AbstractActorProcessor<CacheRequest>
{
  private final CacheClientEndpoint _endpoint;

  CacheClientProcessor(CacheWebSocketClient client)
  {
    // Each processor has its own endpoint, so a client's queued requests share one connection.
    _endpoint = new CacheClientEndpoint(client);
  }

  @Override
  public void process(CacheRequest request)
  {
    request.process(_endpoint);
  }

  @Override
  public void close()
  {
    // Closing the endpoint closes the session of any open connection.
    _endpoint.close();
  }
}
