// Stand-in for the host server's listener of DistCacheEntry.load: told when the entry's value is
// ready.
package com.caucho.server.distcache;

public interface DistCacheLoadListener
{
  public void onLoad(DistCacheEntry entry);
}
