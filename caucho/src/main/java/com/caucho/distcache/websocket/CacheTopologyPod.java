/*
 * One pod in a cache topology: its servers in the pod's slot order, which client routing indexes
 * by key hash.
 */
package com.caucho.distcache.websocket;

import java.io.Serializable;

public class CacheTopologyPod
  implements Serializable
{
  private final CacheTopologyServer []_servers;
  
  CacheTopologyPod()
  {
    _servers = null;
  }
  
  CacheTopologyPod(CacheTopologyServer []servers)
  {
    _servers = servers;
  }
  
  public CacheTopologyServer []getServers()
  {
    return _servers;
  }
}
