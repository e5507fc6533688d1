/*
 * Serializable topology sent from server to client, holding an array of pods that each list their
 * servers.
 */
package com.caucho.distcache.websocket;

import java.io.Serializable;

public class CacheTopology
  implements Serializable
{
  private final CacheTopologyPod []_pods;
  
  /**
   * Leaves pods null; CacheClientTopology starts with such a topology before setTopology runs.
   */
  CacheTopology()
  {
    _pods = null;
  }
  
  CacheTopology(CacheTopologyPod []pods)
  {
    _pods = pods;
  }
  
  public CacheTopologyPod []getPods()
  {
    return _pods;
  }
}
