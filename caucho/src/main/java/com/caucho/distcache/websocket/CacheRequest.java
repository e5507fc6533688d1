/*
 * Requests a client sends to a chosen server: process gets that server's endpoint, opens a
 * listener on it, and hands over the get, put, delete or topology request. If no listener can be
 * opened, the request goes back to CacheClientTopology with its retry index plus one. The topology
 * then picks the next candidate server, or, once all are used, fails the load, logs the write or
 * delete, or wakes the topology waiters.
 */
package com.caucho.distcache.websocket;

import com.caucho.server.distcache.CacheLoaderCallback;
import com.caucho.server.distcache.DistCacheEntry;

/**
 * Client write requests to server
 */
abstract class CacheRequest
{
  /**
   * Called with the endpoint of the chosen server; each subclass either sends its request there or
   * reroutes it.
   */
  abstract void process(CacheClientEndpoint endpoint);
  
  static class Get extends CacheRequest {
    private final CacheClientTopology _topology;
    private final DistCacheEntry _entry;
    private final CacheLoaderCallback _cb;
    private final int _retry;
    
    public Get(CacheClientTopology topology,
               DistCacheEntry entry,
               CacheLoaderCallback cb,
               int retry)
    {
      _topology = topology;
      _entry = entry;
      _cb = cb;
      _retry = retry;
    }
    
    @Override
    void process(CacheClientEndpoint endpoint)
    {
      // A null listener means this server cannot be used, so the load is routed again with the
      // next retry index.
      CacheClientListener listen = endpoint.openListener();
      
      if (listen != null) {
        listen.load(_entry, _cb, _retry);
      } else {
        _topology.load(_entry, _cb, _retry + 1);
      }
    }
  }
  
  static class Put extends CacheRequest {
    private final CacheClientTopology _topology;
    private final DistCacheEntry _entry;
    private final int _retry;
    
    public Put(CacheClientTopology topology,
               DistCacheEntry entry,
               int retry)
    {
      _topology = topology;
      _entry = entry;
      _retry = retry;
    }
    
    @Override
    void process(CacheClientEndpoint endpoint)
    {
      CacheClientListener listen = endpoint.openListener();
      
      if (listen != null) {
        listen.save(_entry);
      } else {
        _topology.write(_entry, _retry + 1);
      }
    }
  }
  
  static class Delete extends CacheRequest {
    private final CacheClientTopology _topology;
    private final DistCacheEntry _entry;
    private final int _retry;
    
    public Delete(CacheClientTopology topology,
                  DistCacheEntry entry,
                  int retry)
    {
      _topology = topology;
      _entry = entry;
      _retry = retry;
    }
    
    @Override
    void process(CacheClientEndpoint endpoint)
    {
      CacheClientListener listen = endpoint.openListener();
      
      if (listen != null) {
        listen.delete(_entry);
      } else {
        _topology.delete(_entry, _retry + 1);
      }
    }
  }
  
  static class TopologyGet extends CacheRequest {
    private final CacheClientTopology _topology;
    private final int _retry;
    
    TopologyGet(CacheClientTopology topology, int retry)
    {
      _topology = topology;
      _retry = retry;
    }
    
    @Override
    void process(CacheClientEndpoint endpoint)
    {
      // Topology requests open with openListenerForce instead of openListener; a failure moves on
      // to the next root server.
      CacheClientListener listen = endpoint.openListenerForce();
      
      if (listen != null) {
        listen.loadTopology();
      } else {
        _topology.loadTopology(_retry + 1);
      }
    }
  }
}
