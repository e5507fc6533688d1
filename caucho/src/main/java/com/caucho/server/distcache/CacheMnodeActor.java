/*
 * Carries cache entry metadata between this server and the triad servers that own each key, under
 * the "cluster-cache" name. Reads send a CacheGet to the first remote owner of the key and pass
 * any CachePut reply to CacheMnodeManager.localPut. Writes first push value data through
 * CacheDataManager, then send a TriadCachePut to the first remote owner. Idle-time refreshes go to
 * the owner as a TriadUpdateTime. As a cluster server listener, it clears leases whenever one of
 * the first three servers starts or stops. It receives these events only after start has cleared
 * ephemeral entries and registered it.
 */
package com.caucho.server.distcache;

import com.caucho.bam.Message;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.ClusterServerListener;
import com.caucho.cloud.network.NetworkClusterService;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.util.Alarm;
import com.caucho.util.HashKey;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheMnodeActor extends AbstractCloudActor
  implements ClusterServerListener
{
  private static final Logger log
    = Logger.getLogger(CacheMnodeActor.class.getName());

  private CloudServer _self;
  private ClusterCacheManager _cacheManager;
  private CacheMnodeManager _mnodeManager;
  private CacheDataManager _dataManager;

  CacheMnodeActor(CloudServer selfServer, 
                  ClusterCacheManager cacheManager,
                  CacheMnodeManager mnodeManager,
                  CacheDataManager dataManager)
  {
    super("cluster-cache", selfServer.getPod());

    _self = selfServer;
    _cacheManager = cacheManager;
    _mnodeManager = mnodeManager;
    _dataManager = dataManager;
  }
  
  protected CacheMnodeManager getMnodeManager()
  {
    return _mnodeManager;
  }
  
  /**
   * Ephemeral entries are cleared before the listener is registered, so the clearing comes before
   * any server events handled here.
   */
  protected void start()
  {
    _cacheManager.clearEphemeralEntries();

    NetworkClusterService clusterService = NetworkClusterService.getCurrent();
    
    clusterService.addServerListener(this);
  }
  
  @Override
  public void serverStart(ClusterServer server)
  {
    // the first three servers form the triad
    if (server.getIndex() < 3) {
      _cacheManager.clearLeases();
    }
  }

  /**
   * Same rule as serverStart: a triad server that stops also clears leases.
   */
  @Override
  public void serverStop(ClusterServer server)
  {
    if (server.getIndex() < 3) {
      _cacheManager.clearLeases();
    }
  }
  
  MnodeValue get(DistCacheEntry cacheEntry,
                 CacheConfig config)
  {
    MnodeValue mnodeValue = cacheEntry.getMnodeValue();
    
    TriadOwner owner = cacheEntry.getOwner();
    HashKey key = cacheEntry.getKeyHash();

    // Sends version 0 and this server's index with the request.
    CacheGet getMsg = new CacheGet(key.getHash(), 0, _self.getIndex());
    
    CachePut cachePut 
      = (CachePut) getBamSender().queryTriadFirstRemote(owner, getMsg);
    
    // When no CachePut comes back, the value already on the entry is returned.
    if (cachePut != null) {
      // The reply goes to localPut with the config's local read timeout, and localPut's result is
      // returned.
      return _mnodeManager.localPut(cachePut, config.getLocalReadTimeout());
    }
    
    return mnodeValue;
  }
  
  void put(HashKey key,
           HashKey value,
           HashKey cacheKey,
           int flags,
           long version,
           long expireTimeout,
           long idleTimeout,
           long leaseTimeout,
           long localReadTimeout,
           int server,
           DataStreamSource dataSource)
  {
    byte []keyHash = key.getHash();
    // A null value or cache key is passed on as a null hash.
    byte []valueHash = value != null ? value.getHash() : null;
    byte []cacheHash = cacheKey != null ? cacheKey.getHash() : null;
    
    TriadOwner keyOwner = TriadOwner.getHashOwner(keyHash);

    // Value data is pushed to the triad before the metadata message is sent. Without a data source
    // or a value hash, only the metadata goes out.
    if (dataSource != null && valueHash != null) {
      _dataManager.saveClusterData(valueHash);
    }
    
    CachePut msg = new TriadCachePut(keyHash,
                                     valueHash,
                                     cacheHash,
                                     flags,
                                     version,
                                     expireTimeout,
                                     idleTimeout,
                                     leaseTimeout,
                                     localReadTimeout,
                                     server,
                                     null,
                                     false);
    
    getBamSender().messageFirstTriadRemote(msg, keyOwner);
  }
  
  void updateTime(HashKey key,
                  MnodeValue mnodeValue)
  {
    byte []keyHash = key.getHash();
    
    long now = Alarm.getCurrentTime();
    
    // The delta is the last update time minus now, so it is zero or negative for a past update.
    // For example, an update 5000 ms ago gives -5000.
    long delta = mnodeValue.getLastUpdateTime() - now;
    
    TriadUpdateTime msg = new TriadUpdateTime(keyHash,
                                              mnodeValue.getVersion(),
                                              mnodeValue.getIdleTimeout(),
                                              delta);
    
    TriadOwner owner = TriadOwner.getHashOwner(keyHash);
    
    // Uses messageTriadRemote to the key's owner, not messageFirstTriadRemote as put does.
    getBamSender().messageTriadRemote(msg, owner);
  }

  /**
   * Empty hook; lease changes are not acted on here.
   */
  protected void notifyLeaseChange(HashKey key, 
                                   TriadOwner keyOwner,
                                   int leaseOwner)
  {
  }
  
  @Message
  public void notifyLeaseOwner(String to, String from, NotifyLeaseOwner msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " notify-lease-owner " + msg);
    
    HashKey key = new HashKey(msg.getKeyHash());
    
    DistCacheEntry entryKey = _cacheManager.loadLocalEntry(key);
    
    MnodeValue mnodeValue = entryKey.getMnodeValue();
    
    // An entry with no value has no lease to reset. Otherwise the lease owner is set to -1, with 0
    // as the second value.
    if (mnodeValue != null) {
      mnodeValue.setLeaseOwner(-1, 0);
    }
  }
}
