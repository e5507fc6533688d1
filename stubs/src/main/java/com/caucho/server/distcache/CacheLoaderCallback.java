// Stand-in for the host server's callback of a cache backing's load: told when the entry has
// been refreshed from the backing, or that the backing could not be reached.
package com.caucho.server.distcache;

public interface CacheLoaderCallback
{
  public void onLoad(DistCacheEntry entry);

  public void onLoadFail(DistCacheEntry entry);
}
