/*
 * Connects a CacheStoreManager's entries to the cluster. start takes the self server, builds a
 * CacheDataManager over the store's data backing, and creates the triad variant of the actor on
 * triad servers or the plain one elsewhere; it then starts that actor and a startup actor. get,
 * put and compareAndPut pass the entry's key hash and cache key hash to the actor, and getAndPut
 * passes the entry itself. start must come before any of these, since the actor and the data
 * manager stay null until then.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.proxy.ReplyFutureCallback;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.server.distcache.CacheBackupEngine;
import com.caucho.server.distcache.CacheConfig;
import com.caucho.server.distcache.CacheEngine;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeEntry;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.server.distcache.MnodeValue;

import java.io.InputStream;
import java.util.logging.Logger;

/**
 * The cache engine of a cluster server: hands the store's remote work to the mnode actor, which
 * the triad servers run as the triad actor.
 */
public class ClusterCacheEngine implements CacheEngine
{
  private static final Logger log
    = Logger.getLogger(ClusterCacheEngine.class.getName());

  private final CacheStoreManager _cacheManager;
  private final CacheBackupEngine _backupEngine = new CacheBackupEngine();

  private CloudServer _self;
  private CacheDataManager _dataManager;
  private CacheMnodeActor _mnodeActor;

  private volatile boolean _isTriadUpdateComplete;

  public ClusterCacheEngine(CacheStoreManager cacheManager)
  {
    _cacheManager = cacheManager;
  }

  @Override
  public void start()
  {
    // Requires a current NetworkClusterSystem; without one this line throws NullPointerException.
    _self = NetworkClusterSystem.getCurrent().getSelfServer();

    _dataManager = new CacheDataManager(_self, _cacheManager.getDataBacking());

    // The self server's triad flag alone decides which actor is built; only the triad one is given
    // this engine.
    if (_self.isTriad())
      _mnodeActor = new CacheMnodeTriadActor(_self, _cacheManager, _dataManager, this);
    else
      _mnodeActor = new CacheMnodeActor(_self, _cacheManager, _dataManager);

    CacheStartupActor startupActor = new CacheStartupActor(_self, _cacheManager, this);

    // The mnode actor is started before the startup actor.
    _mnodeActor.start();
    startupActor.start();
  }

  CacheBackupEngine getBackupEngine()
  {
    return _backupEngine;
  }

  void setTriadUpdateComplete()
  {
    _isTriadUpdateComplete = true;

    log.fine(this + " triad startup updates complete");
  }

  void loadClusterDataBackground(DistCacheEntry entry, MnodeValue mnodeValue)
  {
    // Only valid after start, since _mnodeActor is null before it.
    _mnodeActor.getBackground(entry, mnodeValue);
  }

  /**
   * Without the value's data here, the version 0 asks the triad for the whole value.
   */
  @Override
  public void get(DistCacheEntry entry, CacheConfig config)
  {
    MnodeEntry mnodeEntry = entry.getMnodeEntry();
    long version = mnodeEntry.getVersion();

    // With the value's data held locally, the entry's own version is sent unchanged, together with
    // this server's index.
    if (! _dataManager.isDataAvailable(mnodeEntry.getValueDataId()))
      version = 0;

    _mnodeActor.get(entry.getKeyHash().getHash(), entry.getCacheKeyHash(),
                    version, _self.getIndex(), config);
  }

  @Override
  public void put(DistCacheEntry entry, MnodeUpdate update)
  {
    _mnodeActor.put(entry.getKeyHash().getHash(), entry.getCacheKeyHash(),
                    update, entry.getValueStream());
  }

  @Override
  public boolean compareAndPut(DistCacheEntry entry, long testValueHash,
                               MnodeUpdate update, long valueDataId)
  {
    ReplyFutureCallback<Boolean> cb = new ReplyFutureCallback<Boolean>();

    _mnodeActor.compareAndPut(entry.getKeyHash().getHash(), entry.getCacheKeyHash(),
                              testValueHash, update, valueDataId, cb);

    // Blocks on cb.get(10000L); any result other than Boolean.TRUE, including null, returns false.
    return Boolean.TRUE.equals(cb.get(10000L));
  }

  @Override
  public InputStream getAndPut(DistCacheEntry entry, MnodeUpdate update, long valueDataId)
  {
    // The actor's stream is returned as is; when it is null, AbstractCache.getAndPut reports no
    // old value.
    return _mnodeActor.getAndPut(entry, update, valueDataId);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _self + "]";
  }
}
