package com.caucho.distcache.cluster;

import com.caucho.env.service.ResinSystem;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.DistCacheSystem;

/**
 * Distributed cache system backed by the cluster cache engine.
 */
public class ClusterCacheSystem extends DistCacheSystem
{
  /**
   * Returned by getStartPriority to order this service among the other system services.
   */
  public static final int START_PRIORITY = 45;

  /**
   * Set once in the constructor; the same engine is installed in the store manager.
   */
  private ClusterCacheEngine _manager;

  /**
   * Creates the store manager for the current system and installs a cluster engine into it, kept as the manager, before
   * the service is registered.
   */
  private ClusterCacheSystem()
  {
    // The store manager belongs to the system current while this runs.
    super(new CacheStoreManager(ResinSystem.getCurrent()));

    CacheStoreManager cacheManager = getDistCacheManager();

    _manager = new ClusterCacheEngine(cacheManager);
    // The engine must be in the store manager before the service is added, so it is there when the
    // service starts.
    cacheManager.setCacheEngine(_manager);
  }

  /**
   * Calls preCreate before building the service, then registers the service under
   * DistCacheSystem.class.
   */
  public static DistCacheSystem createAndAddService()
  {
    // preCreate runs before the constructor, which reads ResinSystem.getCurrent.
    ResinSystem system = preCreate(DistCacheSystem.class);
    ClusterCacheSystem service = new ClusterCacheSystem();

    system.addService(DistCacheSystem.class, service);

    return service;
  }

  public ClusterCacheEngine getManager()
  {
    return _manager;
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }
}
