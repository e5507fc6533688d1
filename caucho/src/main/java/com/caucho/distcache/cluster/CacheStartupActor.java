/*
 * At startup, asks the secondary and tertiary servers of this server's triad to resend cache
 * entries accessed since shortly before the last local update. It answers the same request from
 * peers by sending its own recent entries back one put at a time. Each peer's progress is kept in
 * an atomic status that moves from UNKNOWN to IN_PROGRESS and then to OK or ERROR. Once both
 * statuses count as complete, the cluster engine is told the triad update is done. start must run
 * first so the last update time is loaded before deltas are computed.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.BamError;
import com.caucho.bam.proxy.ProxyActor;
import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadDispatcher;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.server.distcache.CacheData;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Requests cache updates from the triad's secondary and tertiary servers
 * at startup.
 */
class CacheStartupActor
{
  private final static Logger log
    = Logger.getLogger(CacheStartupActor.class.getName());
  
  /**
   * Used both to register this actor and to address the peers' startup actors.
   */
  private final static String UID = "cluster-cache-startup";
  
  private CloudServer _self;
  private CloudPod _pod;
  
  /**
   * Written by request paths and by query callbacks, so it is held atomically and changed with
   * compare-and-set.
   */
  private AtomicReference<UpdateStatus> _secondaryStatus
    = new AtomicReference<>(UpdateStatus.UNKNOWN);

  private AtomicReference<UpdateStatus> _tertiaryStatus
    = new AtomicReference<>(UpdateStatus.UNKNOWN);
  
  private CacheStoreManager _cacheManager;
  private ClusterCacheEngine _clusterEngine;
  
  /**
   * Loaded from the data backing in start; every request delta is measured from it.
   */
  private long _startupLastUpdateTime;
  
  private ProxyActor<CacheStartupActor> _proxyActor;
  
  private TriadDispatcher<CacheStartupProxy> _triad;
  
  CacheStartupActor(CloudServer selfServer,
                    CacheStoreManager cacheManager,
                    ClusterCacheEngine clusterEngine)
  {
    _self = selfServer;
    _cacheManager = cacheManager;
    _clusterEngine = clusterEngine;

    _pod = selfServer.getPod();

    BamCloudManager cloudManager = BamCloudManager.create();
    _proxyActor = cloudManager.registerBeanActor(this, UID);
    
    _triad = cloudManager.createTriadDispatcher(CacheStartupProxy.class, 
                                                UID,
                                                selfServer.getPod());
  }

  private String getAddress()
  {
    return _proxyActor.getAddress();
  }

  private CacheDataBacking getDataBacking()
  {
    return _cacheManager.getDataBacking();
  }
  
  void start()
  {
    _startupLastUpdateTime = getDataBacking().getStartupLastUpdateTime();
    
    requestStartupUpdates();
  }
  
  private void requestStartupUpdates()
  {
    requestStartupUpdatesImpl();
    // Completion is checked right after requesting, so a pod of zero or one server, whose statuses
    // are set to OK at once, completes without waiting for a callback.
    updateTriadUpdateComplete();
  }
  
  private void updateTriadUpdateComplete()
  {
    if (_secondaryStatus.get().isComplete() 
        && _tertiaryStatus.get().isComplete()) {
      _clusterEngine.setTriadUpdateComplete();
    }
  }
  
  private void requestStartupUpdatesImpl()
  {
    // Peers in any state other than OK are retried on each call, including every incoming request
    // from a peer.
    if (_secondaryStatus.get() == UpdateStatus.OK
        && _tertiaryStatus.get() == UpdateStatus.OK) {
      return;
    }
    
    // With zero or one server there is no peer, with two there is no tertiary, and with three or
    // more both are asked.
    switch (_pod.getServerLength()) {
    case 0:
    case 1:
      _secondaryStatus.set(UpdateStatus.OK);
      _tertiaryStatus.set(UpdateStatus.OK);
      break;
      
    case 2:
      _tertiaryStatus.set(UpdateStatus.OK);
      startupSecondary();
      break;
      
    default:
      startupSecondary();
      startupTertiary();
      break;
    }
  }
  
  private void startupSecondary()
  {
    if (_secondaryStatus.get() == UpdateStatus.OK) {
      return;
    }
    
    // ERROR is reset to UNKNOWN so a failed request can be retried; the next compare-and-set lets
    // only one caller reach IN_PROGRESS, so concurrent calls send a single request.
    _secondaryStatus.compareAndSet(UpdateStatus.ERROR, UpdateStatus.UNKNOWN);
    
    if (! _secondaryStatus.compareAndSet(UpdateStatus.UNKNOWN, UpdateStatus.IN_PROGRESS)) {
      return;
    }

    // The delta is negative; for example, a last update 10 minutes ago gives -40 minutes, or
    // -2,400,000 ms, which the peer adds to its own clock.
    long delta = _startupLastUpdateTime - CurrentTime.getCurrentTime() - 30 * 60 * 1000L;

    // 1 tells the callback to update the secondary status; the tertiary request below uses 2.
    StartupCompleteCallback cb = new StartupCompleteCallback(1);

    CacheStartupProxy proxy = _triad.secondary(_self.getTriadOwner());
    proxy.requestStartupUpdates(getAddress(), delta, cb);
  }
  
  private void startupTertiary()
  {
    if (_tertiaryStatus.get() == UpdateStatus.OK) {
      return;
    }
    
    _tertiaryStatus.compareAndSet(UpdateStatus.ERROR, UpdateStatus.UNKNOWN);
    
    if (! _tertiaryStatus.compareAndSet(UpdateStatus.UNKNOWN, UpdateStatus.IN_PROGRESS)) {
      return;
    }

    long delta = _startupLastUpdateTime - CurrentTime.getCurrentTime() - 30 * 60 * 1000L;

    StartupCompleteCallback cb = new StartupCompleteCallback(2);

    CacheStartupProxy proxy = _triad.tertiary(_self.getTriadOwner());
    proxy.requestStartupUpdates(getAddress(), delta, cb);
  }
  
  public StartupUpdatesComplete requestStartupUpdates(String from, long delta)
  {
    if (log.isLoggable(Level.FINER))
      log.finer("CacheRequestUpdates " + from + " " + delta);

    // Serving a peer first retries this server's own startup requests.
    requestStartupUpdates();

    BamCloudManager cloudManager = BamCloudManager.create();
    
    CacheStartupProxy proxy
      = cloudManager.createProxy(CacheStartupProxy.class, from);

    ArrayList<CacheData> entryList = null;
    
    // The cutoff handed to the data backing is now plus the requester's delta.
    long accessTime = CurrentTime.getCurrentTime() + delta;
    int count = 0;
    
    // count is the number of entries already fetched and is passed back as the offset for the next
    // page; the loop stops when getUpdates returns null.
    while ((entryList = getDataBacking().getUpdates(accessTime, count)) != null) {
      count += entryList.size();
      
      for (CacheData entry : entryList) {
        sendStartupPut(proxy, entry);
      }
    }

    // This result becomes the requester's query reply, which its callback treats as success for
    // this peer.
    return new StartupUpdatesComplete(getAddress());
  }
  
  private void sendStartupPut(CacheStartupProxy proxy, CacheData cacheData)
  {
    byte []keyHash = cacheData.getKey().getHash();
    byte []cacheHash = cacheData.getCacheKey().getHash();
    
    long now = CurrentTime.getCurrentTime();
    // The access time is sent as an offset from the sender's current time rather than as an
    // absolute time.
    long accessTimeDelta = cacheData.getAccessTime() - now;
    
    proxy.startupCachePut(keyHash, cacheHash, 
                          cacheData, 
                          accessTimeDelta);
  }
  
  public void startupCachePut(byte []keyHash, byte []cacheHash,
                              MnodeValue mnodeValue, 
                              long accessTimeDelta)
  {
    HashKey key = new HashKey(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);

    if (log.isLoggable(Level.FINER)) {
      log.finer("CacheStartupPut " + key);
    }
    
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    // Entries that match the local copy are skipped; only differing ones are loaded, in the
    // background.
    if (! entry.isModified(mnodeValue)) {
      return;
    }
    
    _clusterEngine.loadClusterDataBackground(entry, mnodeValue);
  }
  
  /**
   * Maps server number 1 to the secondary status and 2 to the tertiary status.
   */
  class StartupCompleteCallback extends AbstractQueryCallback
  {
    private int _server;
    
    StartupCompleteCallback(int server)
    {
      _server = server;
    }
    
    public void onQueryResult(String to, String from, Serializable payload)
    {
      switch (_server) {
      case 1:
        // Success sets OK whatever the prior state.
        _secondaryStatus.set(UpdateStatus.OK);
        break;
      case 2:
        _tertiaryStatus.set(UpdateStatus.OK);
        break;
      }
      
      updateTriadUpdateComplete();
    }
    
    @Override
    public void onQueryError(String to, String from, Serializable payload, BamError error)
    {
      switch (_server) {
      case 1:
        // ERROR is set only from IN_PROGRESS, so a status already OK is not overwritten.
        _secondaryStatus.compareAndSet(UpdateStatus.IN_PROGRESS, UpdateStatus.ERROR);
        break;
      case 2:
        _tertiaryStatus.compareAndSet(UpdateStatus.IN_PROGRESS, UpdateStatus.ERROR);
        break;
      }

      // ERROR counts as complete, so a failed peer does not block the triad update from finishing.
      updateTriadUpdateComplete();
    }
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _self.getId() + "]";
  }
  
  /**
   * OK and ERROR are complete; UNKNOWN and IN_PROGRESS are not.
   */
  enum UpdateStatus 
  {
    UNKNOWN,
    IN_PROGRESS,
    OK {
      @Override
      boolean isComplete()
      {
        return true;
      }
    },
    ERROR {
      @Override
      boolean isComplete()
      {
        return true;
      }
    };
    
    boolean isComplete()
    {
      return false;
    }
  };
}
