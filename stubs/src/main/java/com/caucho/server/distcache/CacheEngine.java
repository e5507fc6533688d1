// Stand-in for the host server's cache engine: the remote work of a server's cache store.
package com.caucho.server.distcache;

import java.io.InputStream;

public interface CacheEngine
{
  public void start();

  /**
   * Brings a newer value of the entry from the cluster into the local store.
   */
  public void get(DistCacheEntry entry, CacheConfig config);

  /**
   * Sends the entry's local update to the cluster; a value hash of 0 removes.
   */
  public void put(DistCacheEntry entry, MnodeUpdate update);

  /**
   * Puts the data when the cluster's value hash is testValueHash.
   */
  public boolean compareAndPut(DistCacheEntry entry, long testValueHash,
                               MnodeUpdate update, long valueDataId);

  /**
   * Puts the data and returns the stream of the value it replaced, or null.
   */
  public InputStream getAndPut(DistCacheEntry entry, MnodeUpdate update, long valueDataId);
}
