// Stand-in for the host server's distributed cache service: owns the server's cache store and
// starts its engine.
package com.caucho.server.distcache;

import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

public class DistCacheSystem extends AbstractResinSubSystem
{
  private final CacheStoreManager _cacheManager;

  protected DistCacheSystem(CacheStoreManager cacheManager)
  {
    _cacheManager = cacheManager;
  }

  public static DistCacheSystem getCurrent()
  {
    return ResinSystem.getCurrentService(DistCacheSystem.class);
  }

  public CacheStoreManager getDistCacheManager()
  {
    return _cacheManager;
  }

  @Override
  public void start()
  {
    _cacheManager.getCacheEngine().start();
  }
}
