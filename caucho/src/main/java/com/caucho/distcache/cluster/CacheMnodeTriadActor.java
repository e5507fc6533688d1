/*
 * Handles cache writes that reach a triad member and sends each result on to the other triad
 * servers. Each put, get-and-put or compare-and-put is applied to the local entry first. The
 * entry's resulting update, with its value stream wrapped in a new StreamSource, is then sent
 * through a proxy that reaches every triad server, and some paths also pass it to the backup
 * engine. A lease is recorded only when this server is the key's primary owner and the current
 * lease has expired. Update-time changes are saved locally and then repeated to the triad, and
 * lease notifications are messaged to the lease-owning server.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.proxy.CallPayload;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.server.distcache.CacheBackupEngine;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.CacheUpdateWithSource;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeEntry;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.util.logging.Logger;

public class CacheMnodeTriadActor extends CacheMnodeActor
{
  private final static Logger log
    = Logger.getLogger(CacheMnodeTriadActor.class.getName());
  
  private final CloudServer _self;
  private final CloudPod _pod;
  private final CacheStoreManager _cacheManager;
  private final ClusterCacheEngine _clusterEngine;

  /**
   * Proxy for the UID service that addresses all triad servers; every distribution path calls
   * localPut or localUpdateTime on it.
   */
  private final CacheMnodeProxy _triadAll;
  
  CacheMnodeTriadActor(CloudServer selfServer,
                       CacheStoreManager cacheManager,
                       CacheDataManager dataManager,
                       ClusterCacheEngine clusterEngine)
  {
    super(selfServer, cacheManager, dataManager);

    _self = selfServer;
    _cacheManager = cacheManager;
    _pod = selfServer.getPod();
    _clusterEngine = clusterEngine;

    BamCloudManager cloudManager = BamCloudManager.create();
    
    _triadAll = cloudManager.createTriadAllRemoteProxy(CacheMnodeProxy.class, 
                                                       UID);
  }
  
  private CacheStoreManager getCacheManager()
  {
    return _cacheManager;
  }
  
  private CacheBackupEngine getBackupEngine()
  {
    return _clusterEngine.getBackupEngine();
  }

  @Override
  protected void updateLease(DistCacheEntry entry, MnodeEntry mnodeEntry, 
                             int leaseServer)
  {
    // Lease server indexes of 2 or below leave the lease untouched; only larger values are
    // recorded.
    if (leaseServer <= 2) {
      return;
    }

    // primary owner
    TriadOwner keyOwner = entry.getOwner();
    
    // Only the server the dispatcher names as the key's primary assigns leases, compared by
    // identity with this server.
    if (_pod.getTriadServerDispatcher().primary(keyOwner) != _self) {
      return;
    }

    long now = CurrentTime.getCurrentTime();

    // The expiry check and the owner assignment share the entry's lock, so two concurrent callers
    // cannot both see an expired lease and overwrite each other's owner.
    synchronized (entry) {
      if (mnodeEntry.isLeaseExpired(now)) {
        mnodeEntry.setLeaseOwner(leaseServer, now);
      }
    }
  }
  
  @Override
  public void put(byte []keyHash, byte []cacheHash, MnodeUpdate update,
                  StreamSource sourceArg)
  {
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);

    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    // The value forwarded comes from the local entry's stream; sourceArg is not read here.
    StreamSource source = entry.getValueStream();
    
    // Wraps the stream in a new StreamSource before sending; when the entry holds no value, null
    // is sent.
    if (source != null) {
      source = new StreamSource(source);
    }
    
    _triadAll.localPut(keyHash, cacheHash, update, source);

    getBackupEngine().put(keyHash, cacheHash, update, source);
  }

  public MnodeUpdate triadPut(byte []keyHash, 
                              byte []cacheHash, 
                              MnodeUpdate update,
                              int leaseServer,
                              StreamSource sourceArg)
  {
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);

    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    // The incoming update is applied locally first, so the lease check and the outgoing update
    // below read the entry's state after this put.
    localPut(keyHash, cacheHash, update, sourceArg);
    
    TriadOwner owner = TriadOwner.getHashOwner(keyHash);
    
    // The primary is found here from the key hash's owner index, and updateLease then repeats its
    // own primary check through the dispatcher.
    if (owner.getPrimary() == _self.getIndex()) {
      updateLease(entry, entry.getMnodeEntry(), leaseServer);
    }
    
    // The update sent onward and returned is taken from the entry after the local put, not the
    // incoming update.
    MnodeUpdate secondaryUpdate 
      = entry.getMnodeEntry().getRemoteUpdate();
    
    StreamSource source = entry.getValueStream();
    
    // The caller's stream is replaced by the entry's stream before it is forwarded.
    sourceArg = source;
    
    if (sourceArg != null) {
      sourceArg = new StreamSource(sourceArg);
    }
    
    _triadAll.localPut(keyHash, cacheHash, secondaryUpdate, sourceArg);

    // The backup engine gets the unwrapped entry stream, while the triad proxy got the wrapped
    // one.
    getBackupEngine().put(keyHash, cacheHash, secondaryUpdate, source);
    
    return secondaryUpdate;
  }
  
  @Override
  public CacheUpdateWithSource triadGetAndPut(byte []keyHash, 
                                             byte []cacheHash, 
                                             MnodeUpdate update,
                                             StreamSource sourceArg)
  {
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    DistCacheEntry distEntry = getCacheManager().getCacheEntry(key, cacheKey);

    // The returned data id names the previous value; it is used below to build a stream of the old
    // value for the caller.
    long prevDataId = distEntry.getAndPutLocal(update, sourceArg);
    distributePut(distEntry);

    // The reply's lease owner is always -1 on this path.
    int leaseOwner = -1;

    StreamSource oldSource 
      = _cacheManager.getLocalDataManager().createDataSource(prevDataId);
    
    if (oldSource != null)
      oldSource = new StreamSource(oldSource);
    
    // The reply carries the incoming update rather than the entry's remote update, together with
    // the old value's stream or null.
    return new CacheUpdateWithSource(update, oldSource, leaseOwner);
  }

  @Override
  public boolean triadCompareAndPut(byte []keyHash, 
                                    byte []cacheHash, 
                                    long valueHash,
                                    MnodeUpdate update,
                                    StreamSource sourceArg)
  {
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);

    // A missing key or entry is reported as a NullPointerException instead of a false result.
    if (key == null) {
      throw new NullPointerException();
    }

    DistCacheEntry distEntry = getCacheManager().getCacheEntry(key, cacheKey);

    if (distEntry == null) {
      throw new NullPointerException();
    }

    // Distribution happens only when the local compare-and-put succeeds; on failure no triad
    // server is contacted and false is returned.
    if (distEntry.compareAndPutLocal(valueHash, update, sourceArg)) {
      distributePut(distEntry);
      
      return true;
    }
    
    return false;
  }
  
  public void triadUpdateTime(byte []key, byte[] cacheKey,
                              long version,
                              long accessTimeout, 
                              long updateDelta)
  {
    // Applied locally before being repeated to all triad servers.
    localUpdateTime(key, cacheKey, version, accessTimeout, updateDelta);
    
    _triadAll.localUpdateTime(key, cacheKey, version, accessTimeout, updateDelta);
  }
  
  public void localUpdateTime(byte []keyHash, byte []cacheHash, 
                              long version,
                              long accessTimeout,
                              long updateDelta)
  {
    // Only the key hash reaches the store; cacheHash is not used on this path.
    HashKey key = new HashKey(keyHash);
    
    long now = CurrentTime.getCurrentTime();
    
    // The stored time is now plus updateDelta; for example, now 1,000,000 and updateDelta 5,000
    // store 1,005,000.
    _cacheManager.saveLocalUpdateTime(key, version, accessTimeout, now + updateDelta);
  }
  
  private void distributePut(DistCacheEntry entry)
  {
    MnodeEntry mnodeEntry = entry.getMnodeEntry();
    StreamSource source = entry.getValueStream();

    // Sends the entry's remote update and its value stream wrapped in a new StreamSource to every
    // triad server.
    _triadAll.localPut(entry.getKeyHash().getHash(),
                       entry.getCacheKeyHash(),
                       mnodeEntry.getRemoteUpdate(),
                       new StreamSource(source));
  }
  
  @Override
  public void notifyLease(byte []keyHash, byte []cacheHash, int leaseOwner)
  {
    CloudServer []serverList = _pod.getServerList();
    
    // leaseOwner indexes the pod's server list; with three servers only 0 to 2 pass, and any other
    // value is ignored.
    if (leaseOwner < 0 || serverList.length <= leaseOwner) {
      return;
    }
    
    TriadOwner keyOwner = TriadOwner.getHashOwner(keyHash);
    
    // Only the key's primary sends the notification.
    if (keyOwner.getPrimary() != _self.getIndex()) {
      return;
    }

    ClusterServer server = serverList[leaseOwner].getData(ClusterServer.class);
    
    // Addressed as UID@ the lease server's BAM admin name, so it reaches the actor registered
    // under the same UID on that server.
    String address = UID + "@" + server.getBamAdminName();
    
    // Sent as a message whose call payload names notifyLeaseOwner with the two hashes; no result
    // is read here.
    getProxyActor().getBroker().message(address, 
                                        getAddress(),
                                        new CallPayload("notifyLeaseOwner",
                                                        new Object[] {keyHash, cacheHash}));
    
  }
}
