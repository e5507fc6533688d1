/*
 * Holds connection state for one cache server address and port, and queues cache requests
 * (topology get, get, put, delete) onto an actor queue served by four CacheClientProcessor
 * workers. openConnection builds a WebSocketBareClient with the tiered-cache protocol id and
 * header, connects it to the given endpoint, and records the outcome in a ClientNetworkState that
 * gates non-forced attempts. Each request method only enqueues; when the queue rejects a Get,
 * failure is reported through the loader callback. The request timeout is read from the shared
 * topology.
 */
package com.caucho.distcache.websocket;

import com.caucho.env.actor.ActorQueueApi;
import com.caucho.env.actor.ActorQueueBuilder;
import com.caucho.network.balance.ClientNetworkState;
import com.caucho.server.distcache.CacheLoaderCallback;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.DistCacheSystem;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

class CacheWebSocketClient
{
  private static final Logger log
    = Logger.getLogger(CacheWebSocketClient.class.getName());

  private final String _address;
  private final int _port;
  
  private final CacheStoreManager _cacheManager;
  
  private final ClientNetworkState _state;

  private final CacheClientProcessor []_processors;
  private final ActorQueueApi<CacheRequest> _cacheQueue;
  
  private final CacheClientTopology _topology;
  
  CacheWebSocketClient(String address,
                       int port,
                       CacheClientTopology topology)
  {
    _address = address;
    _port = port;
    _topology = topology;
    
    _cacheManager = DistCacheSystem.getCurrent().getDistCacheManager();

    // The second argument is 15 seconds converted to milliseconds, 15000.
    _state = new ClientNetworkState(address, TimeUnit.SECONDS.toMillis(15));

    int processorCount = 4;
    _processors = new CacheClientProcessor[processorCount];
    
    // Each processor is given this client, so workers reach the address, port, topology and cache
    // manager through the getters below.
    for (int i = 0; i < _processors.length; i++) {
      _processors[i] = new CacheClientProcessor(this);
    }
    
    ActorQueueBuilder<CacheRequest> actorBuilder
      = new ActorQueueBuilder<>();
    
    actorBuilder.processors(_processors);
    
    actorBuilder.multiworker(true);
    // Multiworker mode with an offset equal to the processor count, 4.
    actorBuilder.multiworkerOffset(_processors.length);
    
    // The queue holds at most 4096 requests and starts sized for 64.
    actorBuilder.capacity(4096);
    actorBuilder.initial(64);
    
    _cacheQueue = actorBuilder.build();
  }

  public String getAddress()
  {
    return _address;
  }

  public int getPort()
  {
    return _port;
  }
  
  public long getRequestTimeout()
  {
    return _topology.getRequestTimeout();
  }
  
  public CacheClientTopology getTopology()
  {
    return _topology;
  }

  public CacheStoreManager getCacheManager()
  {
    return _cacheManager;
  }
  
  /**
   * When isForce is false the attempt proceeds only if startConnection allows it, and
   * completeConnection is then called in the finally block; forced attempts skip both calls but
   * still record success or failure.
   */
  boolean openConnection(CacheClientEndpoint endpoint, boolean isForce)
  {
    if (! isForce && ! _state.startConnection()) {
      return false;
    }
    
    boolean isSuccess = false;
    
    try {
      WebSocketBareClient wsClient
        = new WebSocketBareClient(_address,
                                  _port,
                                  TieredCacheWebSocketProtocol.PROTOCOL_ID,
                                  endpoint);

      wsClient.setProtocolHeader(TieredCacheWebSocketProtocol.HEADER);
      
      // connect throws on any failure, so reaching the next line means the handshake finished.
      wsClient.connect();
      
      isSuccess = true;
      
      return true;
    } catch (Exception e) {
      log.fine(this + ": " + e);
      
      return false;
    } finally {
      // Runs on both the success and the failure return, so every attempt is counted exactly once.
      if (isSuccess)
        _state.onSuccess();
      else
        _state.onFail();
      
      if (! isForce)
        _state.completeConnection();
    }
  }
  
  public void loadTopology(CacheClientTopology topology, int retry)
  {
    CacheRequest topologyGet = new CacheRequest.TopologyGet(topology, retry);

    // offer returns false when the request is not accepted, and the topology request is then
    // dropped.
    if (! _cacheQueue.offer(topologyGet, false)) {
      System.out.println("FULL QUEUE");
    }
  }
  
  public Object load(CacheClientTopology topology,
                     DistCacheEntry entry,
                     CacheLoaderCallback cb,
                     int retry)
  {
    CacheRequest get = new CacheRequest.Get(topology, entry, cb, retry);
    
    if (! _cacheQueue.offer(get, false)) {
      System.out.println("FULL QUEUE");
      // A rejected Get tells the callback immediately so the waiting caller is not left without an
      // answer; load itself always returns null.
      cb.onLoadFail(entry);
    }

    return null;
  }

  public void save(CacheClientTopology topology, DistCacheEntry entry, int retry)
  {
    CacheRequest put = new CacheRequest.Put(topology, entry, retry);
    
    // A rejected Put is not reported back to the caller.
    if (! _cacheQueue.offer(put, false)) {
      System.out.println("FULL QUEUE");
    }
  }

  public void delete(CacheClientTopology topology, DistCacheEntry entry, int retry)
  {
    CacheRequest delete = new CacheRequest.Delete(topology, entry, retry);
    
    if (! _cacheQueue.offer(delete, false)) {
      System.out.println("FULL QUEUE");
    }
  }
  
  @Override
  public String toString()
  {
    return (getClass().getSimpleName() 
            + "[" + getAddress() + ":" + getPort() + "]");
  }
}
