/*
 * Connects the distributed cache manager to the cluster. On triad servers with a JDBC data source
 * configured, entry data is stored through a JDBC-backed store; other servers use the superclass
 * store. start() builds the managers around the local server and launches the startup and
 * replication actors. Most value, data and update calls are then forwarded to CacheMnodeManager or
 * CacheDataManager, so start() must run before any of them or initCache, because these fields are
 * null until then.
 */
package com.caucho.distcache.cluster;

import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.distcache.AbstractCache;
import com.caucho.distcache.ClusterCache;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.env.distcache.DistCacheSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.server.distcache.AbstractCacheManager;
import com.caucho.server.distcache.CacheConfig;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.util.HashKey;
import com.caucho.util.L10N;
import com.caucho.vfs.StreamSource;

import javax.sql.DataSource;

/**
 * cluster-aware services for the distributed cache.
 */
public final class ClusterCacheManagerImpl
  extends AbstractCacheManager<ProCacheEntry>
{
  /**
   * Localizes the message thrown by putReplication when replicated data is missing.
   */
  private static final L10N L = new L10N(ClusterCacheManagerImpl.class);
  
  /**
   * Assigned in start() from the cluster system; isLocalReadValid reads its triad membership.
   */
  private CloudServer _selfServer;
  /**
   * Index of this server, passed to MnodeValue.isLocalReadValid to decide whether the local copy
   * counts for this server.
   */
  private int _selfIndex;
  
  private CacheDataManager _dataManager;
  private CacheMnodeManager _mnodeManager;
  
  private CacheStartupActor _cacheStartupActor;
  
  private CacheReplicationActor _cacheReplicationActor;
  
  /**
   * Set only through setTriadUpdateComplete; nothing in this class sets it back to false.
   */
  private boolean _isTriadUpdateComplete;
  public ClusterCacheManagerImpl(ResinSystem resinSystem)
  {
    super(resinSystem);
  }
  
  @Override
  protected CacheDataBacking createDataBacking()
  {
    NetworkClusterSystem clusterService = NetworkClusterSystem.getCurrent();
    
    CloudServer selfServer = clusterService.getSelfServer();
    
    DataSource ds = DistCacheSystem.getCurrent().getJdbcDataSource();
    
    // Both conditions are required: a configured JDBC data source and membership in the triad. If
    // either is missing, the default backing is used.
    if (ds != null && selfServer.isTriad()) {
      return new ClusterDataBacking(this, ds);
    }
    else {
      return super.createDataBacking();
    }
  }
  
  @Override
  public void start()
  {
    // The superclass starts first; the data backing is then read through getDataBacking() for the
    // data manager.
    super.start();
    
    NetworkClusterSystem clusterService
      = NetworkClusterSystem.getCurrent();
    
    _selfServer = clusterService.getSelfServer();

    _selfIndex = _selfServer.getIndex();
    
    // Built in dependency order: the data manager over the backing, then the mnode manager over
    // the data manager, then the cluster backing and both actors over the mnode manager.
    _dataManager = new CacheDataManager(_selfServer, getDataBacking());
    
    _mnodeManager = new CacheMnodeManager(_selfServer, this, _dataManager);
    CacheClusterBackingImpl cacheBacking
      = new CacheClusterBackingImpl(_mnodeManager);
    
    setClusterBacking(cacheBacking);
    
    _cacheStartupActor = new CacheStartupActor(_selfServer, this, _mnodeManager);
    
    _cacheReplicationActor = new CacheReplicationActor(_selfServer, this, _mnodeManager);
    
    // The actors start only after every manager and the cluster backing have been installed.
    _cacheStartupActor.start();
    _cacheReplicationActor.start();
  }

  public int getSelfIndex()
  {
    return _selfIndex;
  }
  
  boolean isTriadUpdateComplete()
  {
    return _isTriadUpdateComplete;
  }
  
  void setTriadUpdateComplete()
  {
    _isTriadUpdateComplete = true;
  }
  
  public void initCache(AbstractCache absCache)
  {
    // Caches that are not ClusterCache instances are ignored, and a ClusterCache with no
    // replication source cluster also needs no setup.
    if (! (absCache instanceof ClusterCache))
      return;
    
    ClusterCache cache = (ClusterCache) absCache;
    
    String replicationCluster = cache.getReplicationSourceCluster();
    
    if (replicationCluster != null) {
      initReplicationCluster(cache.getCacheKey(), replicationCluster);
    }
  }
  
  private void initReplicationCluster(HashKey cacheKey, String sourceCluster)
  {
    // Uses the actor created in start(), so it cannot be called before start().
    _cacheReplicationActor.startReplication(cacheKey, sourceCluster);
  }
  
  @Override
  public ProCacheEntry createCacheEntry(Object key, HashKey hashKey)
  {
    // The owning triad is chosen from the key's hash, not from the key object.
    TriadOwner owner = TriadOwner.getHashOwner(hashKey.getHash());
    
    return new ProCacheEntry(key, hashKey, owner, this);
  }

  @Override
  protected boolean isLocalReadValid(CacheConfig config,
                                     MnodeValue mnodeValue,
                                     long now)
  {
    // A triad server whose config does not require synchronous gets trusts its local value and
    // skips the validity and expiry checks. Every other case needs both checks to pass. For
    // example, on a non-triad server a value that is locally valid but expired at now returns
    // false.
    if (_selfServer.isTriad() && ! config.isSynchronousGet()) {
      return true;
    }
    else if (! mnodeValue.isLocalReadValid(_selfIndex, now)) {
      return false;
    }
    else if (mnodeValue.isEntryExpired(now)) {
      return false;
    }
    
    return true;
  }

  @Override
  protected void updateCacheTime(HashKey key,
                                 MnodeValue mnodeValue)
  {
    // Records the access time through the mnode manager.
    _mnodeManager.updateTime(key, mnodeValue);
  }

  @Override
  protected boolean isDataAvailable(HashKey valueKey)
  {
    return _dataManager.isDataAvailable(valueKey);
  }

  @Override
  protected void putData(HashKey valueKey, StreamSource dataSource)
  {
    _dataManager.saveData(valueKey, dataSource);
  }

  @Override
  protected boolean loadClusterData(HashKey valueKey,
                                    int flags)
  {
    return _dataManager.loadData(valueKey, flags);
  }

  /**
   * Same as loadClusterData but handed to the data manager's background path, and it returns no
   * success flag.
   */
  protected void loadClusterDataBackground(HashKey valueKey, int flags)
  {
    _dataManager.loadDataBackground(valueKey, flags);
  }

  @Override
  protected HashKey getAndPut(DistCacheEntry entry,
                              HashKey valueHash,
                              Object value,
                              HashKey cacheHash,
                              int flags,
                              long expireTimeout,
                              long idleTimeout,
                              long leaseTimeout,
                              long localReadTimeout, int leaseOwner)
  {
    // Only the entry's key hash goes to the mnode manager, not the entry itself.
    return _mnodeManager.getAndPut(entry.getKeyHash(),
                                   valueHash,
                                   value,
                                   cacheHash,
                                   flags,
                                   expireTimeout,
                                   idleTimeout,
                                   leaseTimeout,
                                   localReadTimeout, leaseOwner);
  }

  @Override
  public HashKey compareAndPut(ProCacheEntry entry,
                               HashKey testValue,
                               HashKey valueHash,
                               Object value,
                               CacheConfig config)
  {
    // The value object is not forwarded; only its hash and the expected test hash are used.
    return _mnodeManager.compareAndPut(entry.getKeyHash(),
                                       testValue, valueHash,
                                       config);
  }

  @Override
  protected StreamSource createDataSource(HashKey valueKey)
  {
    return _dataManager.createDataSource(valueKey);
  }
  
  //
  // update protocol
  //

  @Override
  protected void putReplication(CachePut putQuery)
  {
    // The query carries raw hash bytes; they are wrapped as a HashKey to look up local data.
    HashKey valueKey = HashKey.create(putQuery.getValueHash());

    // without a stream, the data must already be stored locally
    if (putQuery.getStreamSource() == null
        && ! _dataManager.isDataAvailable(valueKey)) {
      // A put with no stream refers to data that must already be stored here, so a missing value
      // stops the update before the mnode manager sees it.
      throw new IllegalStateException(L.l("{0}: data {1} is not available for {2}",
                                          this, valueKey, putQuery));
    }
    
    _mnodeManager.putReplication(putQuery);
  }
}
