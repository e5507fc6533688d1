/*
 * Adapts the cluster-backing interface to a CacheMnodeManager. Loads cast the entry to
 * ProCacheEntry and delegate to the manager's get, puts delegate to its put, and removals are sent
 * as puts with a null value hash.
 */
package com.caucho.server.distcache;

import com.caucho.env.distcache.CacheClusterBacking;
import com.caucho.util.HashKey;

public class CacheClusterBackingImpl implements CacheClusterBacking
{
  private CacheMnodeManager _mnodeManager;

  public CacheClusterBackingImpl(CacheMnodeManager mnodeManager)
  {
    _mnodeManager = mnodeManager;
  }
  
  @Override
  public <E> MnodeValue loadClusterValue(E objEntry, CacheConfig config)
  {
    ProCacheEntry entry = (ProCacheEntry) objEntry;
    
    return _mnodeManager.get(entry, config);
  }
  
  @Override
  public void putCluster(HashKey key, 
                         HashKey value, 
                         HashKey cacheKey, 
                         MnodeValue mnodeValue)
  {
    // Implicit-null values are never sent to the cluster.
    if (mnodeValue.isImplicitNull()) {
      return;
    }
    
    _mnodeManager.put(key, value, cacheKey, mnodeValue);
  }
  
  @Override
  public void removeCluster(HashKey key, HashKey cacheKey, 
                            MnodeValue mnodeValue)
  {
    _mnodeManager.put(key, null, cacheKey, mnodeValue);
  }
}
