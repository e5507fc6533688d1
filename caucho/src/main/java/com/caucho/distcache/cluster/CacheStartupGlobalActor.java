/*
 * Brings a starting triad server's cache up to date from its peers and from other pods. start()
 * reads the data backing and queues UpdateAlarm, which calls requestStartupUpdates to ask the own
 * triad and the global triad (or, on the global owner pod, every other pod) for entries changed
 * since shortly before the last local update. Receivers answer in requestUpdates by sending
 * GlobalStartupCachePut messages; globalStartupCachePut stores each one locally and sends a
 * DataGet for any value data not yet held. localPut and UpdateCallback apply CachePut results with
 * a version check and a lease-owner notice.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.BamError;
import com.caucho.bam.Message;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.bam.BamTriadSender;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.server.distcache.CacheConfig;
import com.caucho.server.distcache.CacheData;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.util.Alarm;
import com.caucho.util.AlarmListener;
import com.caucho.util.HashKey;
import com.caucho.util.LruCache;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

class CacheStartupGlobalActor extends AbstractCloudActor
{
  private static final Logger log
    = Logger.getLogger(CacheStartupGlobalActor.class.getName());
  
  private CloudServer _self;
  
  private CloudPod _pod;
  private CloudPod _globalOwnerPod;
  private boolean _isTriad;
  
  private BamTriadSender _globalTriadSender;
  
  /**
   * Marks that startup updates no longer need repeating; until it is set, the alarm requeues
   * itself.
   */
  private boolean _isTriadUpdated;
  
  private ClusterCacheManagerImpl _cacheManager;
  private CacheDataBacking _dataBacking;
  
  private UpdateCallback _updateCallback = new UpdateCallback();
  
  /**
   * Bounded at 1024 entries by key hash; UpdateCallback removes an entry when its put arrives and
   * takes the local read timeout from that entry's config.
   */
  private LruCache<HashKey,UpdateEntry> _updateCache
    = new LruCache<HashKey,UpdateEntry>(1024);

  CacheStartupGlobalActor(CloudServer selfServer,
                          ClusterCacheManagerImpl cacheManager)
  {
    super("cluster-cache-global-startup", selfServer.getPod());

    _self = selfServer;
    _cacheManager = cacheManager;
    
    _pod = selfServer.getPod();
    
    _isTriad = _self.isTriad();
    
    CloudCluster ownerCluster = _self.getCluster();
    _globalOwnerPod = null;
    if (ownerCluster.getPodList().length > 0) {
      _globalOwnerPod = ownerCluster.getPodList()[0];
    }
    
    if (_globalOwnerPod != null) {
      _globalTriadSender = new BamTriadSender(getSender(),
                                              _globalOwnerPod,
                                              "cluster-cache-startup");
    }
  }
  
  void start()
  {
    _dataBacking = _cacheManager.getDataBacking();
    
    // A delay of 0 sends the first update request as soon as the alarm fires, without waiting for
    // the 60-second retry period.
    new Alarm(new UpdateAlarm()).queue(0);
  }

  @Message
  public boolean globalStartupCachePut(String to,
                                       String from,
                                       GlobalStartupCachePut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " global-startup-put from=" + from + " " + msg);
    
    HashKey key = new HashKey(msg.getKeyHash());
    
    DistCacheEntry entryKey = _cacheManager.getCacheEntry(key);
    
    HashKey value;
    
    if (msg.getValueHash() != null) {
      value = new HashKey(msg.getValueHash());
    }
    else {
      value = null;
    }
    
    HashKey cacheKey;
    
    if (msg.getCacheHash() != null) {
      cacheKey = new HashKey(msg.getCacheHash());
    }
    else {
      cacheKey = null;
    }
    
    // Stored with lease owner -1 and no stream source, so only metadata is written here; value
    // data arrives separately.
    _cacheManager.putLocalValue(entryKey,
                                msg.getVersion(),
                                value, 
                                null, 
                                cacheKey, 
                                msg.getFlags(),
                                msg.getExpireTimeout(),
                                msg.getIdleTimeout(),
                                msg.getLeaseTimeout(),
                                msg.getLocalReadTimeout(),
                                -1);
    
    // The DataGet goes back to the server that sent the put (from), so missing value data is
    // pulled from the same peer.
    if (value != null && ! _dataBacking.isDataAvailable(value)) {
      DataGet requestMsg = new DataGet(getAddress(), value.getHash());
      
      getBroker().message(from, to, requestMsg);
    }
    
    return true;
  }
  
  @Message
  public boolean requestUpdates(String to, String from,
                                GlobalRequestStartupUpdates msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " requestGlobalUpdates " + msg);
    
    ArrayList<CacheData> entryList = null;
    // msg.getDelta() is a relative offset, usually negative, so the cutoff is computed against
    // this server's clock.
    long accessTime = Alarm.getCurrentTime() + msg.getDelta();
    int count = 0;
    
    // Batches are fetched until the backing returns null, and count grows by each batch size and
    // is passed back with the next call; for example, batches of 100 and then 40 are requested
    // with counts 0, 100 and then 140.
    while ((entryList = _dataBacking.getGlobalUpdates(accessTime, count)) != null) {
      count += entryList.size();
    
      for (CacheData entry : entryList) {
        byte []keyHash = entry.getKey().getHash();
      
        byte []valueHash;
      
        if (entry.getValue() != null) {
          valueHash = entry.getValue().getHash();
        }
        else {
          valueHash = null;
        }
      
        HashKey cacheKey = entry.getCacheKey();
      
        byte []cacheHash = cacheKey != null ? cacheKey.getHash() : null;
      
        long expireTimeout = entry.getExpireTimeout();
        long idleTimeout = entry.getIdleTimeout();
        long localReadTimeout = entry.getLocalReadTimeout();
        long leaseTimeout = entry.getLeaseTimeout();
      
        long now = Alarm.getCurrentTime();
      
        StartupCachePut putMsg
          = new GlobalStartupCachePut(keyHash,
                                      valueHash,
                                      cacheHash,
                                      entry.getFlags(),
                                      entry.getVersion(),
                                      expireTimeout,
                                      idleTimeout,
                                      leaseTimeout,
                                      localReadTimeout,
                                      -1,
                                      entry.getAccessTime() - now);
      
        // Each put is a one-way message to the address named in the request, not a query, so no
        // reply or retry is tracked.
        getBroker().message(msg.getAddress(), getAddress(), putMsg);
      }
    }
    
    return true;
  }
  
  private MnodeValue localPut(CachePut msg,
                              long localReadTimeout)
  {
    HashKey key = new HashKey(msg.getKeyHash());
    
    HashKey cacheKey;
    if (msg.getCacheHash() != null)
      cacheKey = new HashKey(msg.getCacheHash());
    else
      cacheKey = null;
    
    HashKey valueHash;
    if (msg.getValueHash() != null)
      valueHash = new HashKey(msg.getValueHash());
    else
      valueHash = null;
    
    DistCacheEntry entryKey = _cacheManager.loadLocalEntry(key);
    
    MnodeValue oldEntryValue = entryKey.getMnodeValue();
    HashKey oldEntryHash = 
      oldEntryValue != null ? oldEntryValue.getValueHashKey() : null;
    
    // Value data is saved only when there is a value hash and either no old entry exists or the
    // new version is at least the old one with a different hash. For example, old version 5 with
    // hash A and new version 5 with hash B saves, while the same hash or version 4 does not.
    if (valueHash != null
        && (oldEntryValue == null
            || (oldEntryValue.getVersion() <= msg.getVersion()
                && ! valueHash.equals(oldEntryHash)))) {
      StreamSource source = msg.getStreamSource();
      
      // The source is closed in finally whether the save succeeded or threw; a save error is only
      // logged and the put still goes ahead.
      try {
        if (source != null)
          _dataBacking.saveData(valueHash, source, -1);
      } catch (IOException e) {
        log.log(Level.WARNING, e.toString(), e);
      } finally {
        if (source != null)
          source.close();
      }
    }
    
    TriadOwner owner = entryKey.getOwner();
    
    // The previous lease owner is told of the change only when its server index is above 2 and
    // differs from the new owner, and this server is the triad primary for the entry.
    if (oldEntryValue != null
        && oldEntryValue.getLeaseOwner() > 2
        && oldEntryValue.getLeaseOwner() != msg.getLeaseOwner()
        && _pod.getTriadServerDispatcher().primary(owner) == _self) {
      NotifyLeaseOwner notifyMsg = new NotifyLeaseOwner(key.getHash());
    
      sendMessage(notifyMsg, oldEntryValue.getLeaseOwner());
    }
    
    return _cacheManager.putLocalValue(entryKey, 
                                       msg.getVersion(),
                                       valueHash, 
                                       null, 
                                       cacheKey, 
                                       msg.getFlags(),
                                       msg.getExpireTimeout(),
                                       msg.getIdleTimeout(),
                                       msg.getLeaseTimeout(),
                                       localReadTimeout,
                                       msg.getLeaseOwner());
  }

  void requestStartupUpdates(long lastUpdateTime)
  {
    // The delta looks back 30 minutes before the last local update, relative to now. With last
    // update 10,000,000 ms and now 12,000,000 ms, it is -2,000,000 - 1,800,000 = -3,800,000; a
    // receiver adds its own time, so at 12,000,000 it scans from 8,200,000.
    long delta = lastUpdateTime - Alarm.getCurrentTime() - (30 * 60 * 1000L);
    
    RequestStartupUpdates msg
      = new RequestStartupUpdates(getAddress(), delta);
    
    getBamSender().messageTriadRemote(msg, _self.getTriadOwner());
    
    GlobalRequestStartupUpdates globalMsg
      = new GlobalRequestStartupUpdates(getAddress(), delta);
    
    // A server outside the global owner pod asks that pod's triad; a server inside it builds a
    // triad sender for each other pod and asks each one.
    if (_pod != _globalOwnerPod) {
      _globalTriadSender.messageAllTriadRemote(globalMsg);
    }
    else {
      for (CloudCluster cluster : _self.getSystem().getClusterList()) {
        for (CloudPod pod : cluster.getPodList()) {
          if (pod == _pod)
            continue;
        
          new BamTriadSender(getSender(), pod, "cluster-cache-startup")
            .messageAllTriadRemote(globalMsg);
        }
      }
    }
  }
  
  private void sendMessage(Serializable msg, int serverIndex)
  {
    CloudServer cloudServer = _pod.findServer(serverIndex);

    if (cloudServer != null) {
      ClusterServer server
        = cloudServer.getData(ClusterServer.class);

      String to = "cluster-cache@" + server.getBamAdminName();

      getBroker().message(to, getAddress(), msg);
    }
  }
  
  class StartService implements Runnable {
    @Override
    public void run() {
      if (_isTriad) {
        long lastUpdateTime = _dataBacking.getStartupLastUpdateTime();
      
        requestStartupUpdates(lastUpdateTime);
      }
    }
  }
  
  class UpdateAlarm implements AlarmListener {
    @Override
    public void handleAlarm(Alarm alarm)
    {
      // A pod with at most one server has no peers to wait for, so the flag is set first and this
      // request is the last. Otherwise the finally clause requeues the alarm for 60 seconds, even
      // when the request throws.
      if (_isTriad && ! _isTriadUpdated) {
        if (_pod.getServerLength() <= 1)
          _isTriadUpdated = true;
        
        try {
          long lastUpdateTime = _dataBacking.getStartupLastUpdateTime();
          
          requestStartupUpdates(lastUpdateTime);
        } finally {
          if (! _isTriadUpdated)
            alarm.queue(60 * 1000L);
        }
      }
    }
  }
  
  /**
   * Holds a cache entry, its config and an expiry time, plus an attempt counter. addCount returns
   * the count before incrementing, so the first call returns 0.
   */
  static class UpdateEntry {
    DistCacheEntry _entry;
    CacheConfig _config;
    long _expires;
    int _count;
    
    UpdateEntry(DistCacheEntry entry, CacheConfig config, long expires)
    {
      _entry = entry;
      _config = config;
      _expires = expires;
    }
    
    DistCacheEntry getEntry()
    {
      return _entry;
    }
    
    CacheConfig getConfig()
    {
      return _config;
    }
    
    int addCount()
    {
      return _count++;
    }
    
    public long getExpires()
    {
      return _expires;
    }
  }
  
  class UpdateCallback implements QueryCallback {
    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
      // A successful result carries a CachePut. A pending UpdateEntry for its key supplies the
      // local read timeout; otherwise 5000 is used.
      CachePut put = (CachePut) payload;
  
      UpdateEntry entry = _updateCache.remove(new HashKey(put.getKeyHash()));
    
      if (entry != null)
        localPut(put, entry.getConfig().getLocalReadTimeout());
      else
        localPut(put, 5000);
    }
  
    @Override
    public void onQueryError(String to,
                             String from,
                             Serializable payload,
                             BamError error)
    {
      CacheGet get = (CacheGet) payload;
    
      UpdateEntry entry = _updateCache.get(new HashKey(get.getKey()));
    
      if (entry != null && entry.addCount() < 3) {
      }
    }
    
  }
}
