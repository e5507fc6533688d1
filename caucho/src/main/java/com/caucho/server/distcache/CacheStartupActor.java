/*
 * Brings a server's cache up to date at startup by asking its secondary and tertiary triad peers
 * for entries changed since shortly before its last stored update. Each peer's progress is an
 * atomic status that moves from UNKNOWN to IN_PROGRESS and then to OK or ERROR. A failed request
 * returns to UNKNOWN on the next attempt. Once both statuses are OK or ERROR, the cache manager is
 * told the triad update is complete. The same actor also answers peers' requests by streaming its
 * changed entries as startup puts, then replying that it is done.
 */
package com.caucho.server.distcache;

import com.caucho.bam.ActorError;
import com.caucho.bam.Message;
import com.caucho.bam.Query;
import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.bam.BamTriadSender;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.util.Alarm;
import com.caucho.util.HashKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

class CacheStartupActor extends AbstractCloudActor
{
  private static final Logger log
    = Logger.getLogger(CacheStartupActor.class.getName());
  
  private CloudServer _self;
  private CloudPod _pod;
  /**
   * Atomic so that the query callbacks and incoming requests can change the status from different
   * threads without a lock.
   */
  private AtomicReference<UpdateStatus> _isSecondaryUpdated
    = new AtomicReference<UpdateStatus>(UpdateStatus.UNKNOWN);

  private AtomicReference<UpdateStatus> _isTertiaryUpdated
    = new AtomicReference<UpdateStatus>(UpdateStatus.UNKNOWN);
  
  private ClusterCacheManager _cacheManager;
  private CacheMnodeManager _mnodeManager;
  
  /**
   * Read once in start from the data backing, and used as the base for the time window sent to
   * peers.
   */
  private long _startupLastUpdateTime;
  
  CacheStartupActor(CloudServer selfServer,
                    ClusterCacheManager cacheManager,
                    CacheMnodeManager mnodeManager)
  {
    super("cluster-cache-startup", selfServer.getPod());
    
    _self = selfServer;
    
    _cacheManager = cacheManager;
    _mnodeManager = mnodeManager;
    
    _pod = selfServer.getPod();
  }
  
  private CacheDataBacking getDataBacking()
  {
    return _cacheManager.getDataBacking();
  }
  
  /**
   * start must run before any request, because it loads the last update time that the startup
   * queries are based on.
   */
  void start()
  {
    _startupLastUpdateTime = getDataBacking().getStartupLastUpdateTime();
    
    requestStartupUpdates();
  }
  
  private void requestStartupUpdates()
  {
    requestStartupUpdates(_startupLastUpdateTime);
    updateTriadUpdateComplete();
  }
  
  /**
   * ERROR counts as complete as well, so a failed peer does not hold back the completion signal.
   */
  private void updateTriadUpdateComplete()
  {
    if (_isSecondaryUpdated.get().isComplete()
        && _isTertiaryUpdated.get().isComplete()) {
      _cacheManager.setTriadUpdateComplete();
    }
  }
  
  private void requestStartupUpdates(long lastUpdateTime)
  {
    if (_isSecondaryUpdated.get() == UpdateStatus.OK
        && _isTertiaryUpdated.get() == UpdateStatus.OK) {
      // already updated
      return;
    }
    
    // A pod with 0 or 1 servers has no peers and marks both sides done; with 2, only a secondary
    // exists.
    int len = _pod.getServerLength();
    
    switch (len) {
    case 0:
    case 1:
      // no startup for a single-node server
      _isSecondaryUpdated.set(UpdateStatus.OK);
      _isTertiaryUpdated.set(UpdateStatus.OK);
      break;
      
    case 2:
      // for a two-node server
      _isTertiaryUpdated.set(UpdateStatus.OK);
      startupSecondary();
      break;
      
    default:
      // three or more servers
      startupSecondary();
      startupTertiary();
      break;
    }
  }

  private void startupSecondary()
  {
    if (_isSecondaryUpdated.get() == UpdateStatus.OK) {
      return;
    }
    
    // Resets an earlier failure so a new attempt can start; an in-progress request is left alone.
    _isSecondaryUpdated.compareAndSet(UpdateStatus.ERROR, UpdateStatus.UNKNOWN);
    
    // Only the thread that wins the UNKNOWN to IN_PROGRESS change sends the query, so repeated
    // calls send it once.
    if (_isSecondaryUpdated.compareAndSet(UpdateStatus.UNKNOWN,
                                          UpdateStatus.IN_PROGRESS)) {
      
      // The delta moves the window back 30 minutes from the last update and is relative to now:
      // last update 20 minutes ago gives -50 minutes, and the peer adds this to its own clock.
      long delta
        = _startupLastUpdateTime - Alarm.getCurrentTime() - 30 * 60 * 1000L;
      
      RequestStartupUpdates msg = new RequestStartupUpdates(getJid(), delta);

      // Argument 1 makes the callback update the secondary status; 2 updates the tertiary status.
      StartupCompleteCallback cb = new StartupCompleteCallback(1);
      
      getBamSender().querySecondary(_self.getTriadOwner(),
                                    msg, cb,
                                    BamTriadSender.RemoteEnum.REMOTE,
                                    BamTriadSender.ActiveEnum.ANY);
    }
  }
  
  private void startupTertiary()
  {
    if (_isTertiaryUpdated.get() == UpdateStatus.OK) {
      return;
    }
    
    _isTertiaryUpdated.compareAndSet(UpdateStatus.ERROR, UpdateStatus.UNKNOWN);
    
    if (_isTertiaryUpdated.compareAndSet(UpdateStatus.UNKNOWN,
                                          UpdateStatus.IN_PROGRESS)) {
      
      long delta
        = _startupLastUpdateTime - Alarm.getCurrentTime() - 30 * 60 * 1000L;
      
      RequestStartupUpdates msg = new RequestStartupUpdates(getJid(), delta);

      StartupCompleteCallback cb = new StartupCompleteCallback(2);
      
      getBamSender().queryTertiary(_self.getTriadOwner(),
                                   msg, cb,
                                   BamTriadSender.RemoteEnum.REMOTE,
                                   BamTriadSender.ActiveEnum.ANY);
    }
  }

  /**
   * Serving a peer also starts this server's own startup queries, then sends its changes since the
   * peer's window one message at a time.
   */
  @Query
  public boolean requestUpdates(long id, String to, String from,
                                RequestStartupUpdates msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " requestUpdates " + msg);
    
    requestStartupUpdates();
    
    ArrayList<CacheData> entryList = null;
    long accessTime = Alarm.getCurrentTime() + msg.getDelta();
    int count = 0;
    
    // count is the running total of entries already sent and is passed as the offset; the loop
    // ends when getUpdates returns null.
    while ((entryList = getDataBacking().getUpdates(accessTime, count)) != null) {
      count += entryList.size();
      
      for (CacheData entry : entryList) {
        sendStartupPut(msg.getJid(), entry);
      }
    }
    
    // The completion reply comes after all puts, which lets the asking server mark that peer OK.
    getBroker().queryResult(id, from, to, new StartupUpdatesComplete(getJid()));
    
    return true;
  }

  @Message
  public boolean startupCachePut(String to, String from,
                                 StartupCachePut msg)
  {
    if (log.isLoggable(Level.FINER)) {
      log.finer(dbgId() + " startup-put from=" + from + " " + msg);
    }

    HashKey key = new HashKey(msg.getKeyHash());
    // Stores the received metadata with lease owner -1, then fetches the value bytes in the
    // background when a value hash is present.
    DistCacheEntry entryKey = _cacheManager.getCacheEntry(key);
    
    HashKey value;
    
    if (msg.getValueHash() != null)
      value = new HashKey(msg.getValueHash());
    else
      value = null;
    
    HashKey cacheKey = msg.getCacheHash() != null
                     ? new HashKey(msg.getCacheHash())
                     : null;

    _cacheManager.putLocalValue(entryKey,
                                msg.getVersion(),
                                value, null,
                                cacheKey,
                                msg.getFlags(),
                                msg.getExpireTimeout(),
                                msg.getIdleTimeout(),
                                msg.getLeaseTimeout(),
                                msg.getLocalReadTimeout(),
                                -1);
    
    if (value != null) {
      _cacheManager.loadClusterDataBackground(value, msg.getFlags());
    }

    return true;
  }
  
  /**
   * Sends an entry with lease owner -1 and its access time as an offset from now, so an entry
   * accessed 5 seconds ago is sent as -5000.
   */
  private void sendStartupPut(String jid, CacheData entry)
  {
    byte []keyHash = entry.getKey().getHash();
    byte []valueHash = entry.getValue() != null ? entry.getValue().getHash() : null;
    byte []cacheHash = entry.getCacheKey() != null ? entry.getCacheKey().getHash() : null;
    
    long expireTimeout = entry.getExpireTimeout();
    long idleTimeout = entry.getIdleTimeout();
    long localReadTimeout = entry.getLocalReadTimeout();
    long leaseTimeout = entry.getLeaseTimeout();
    
    long now = Alarm.getCurrentTime();
    
    StartupCachePut putMsg
      = new StartupCachePut(keyHash, valueHash, cacheHash,
                            entry.getFlags(), entry.getVersion(),
                            expireTimeout, idleTimeout, leaseTimeout,
                            localReadTimeout, -1, entry.getAccessTime() - now);
    
    getBroker().message(jid, getJid(), putMsg);
  }
  
  /**
   * Records the result of one peer's startup query and then checks whether both peers are
   * complete.
   */
  class StartupCompleteCallback extends AbstractQueryCallback
  {
    private int _server;
    
    StartupCompleteCallback(int server)
    {
      _server = server;
    }
    
    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
      switch (_server) {
      case 1:
        _isSecondaryUpdated.set(UpdateStatus.OK);
        break;
      case 2:
        _isTertiaryUpdated.set(UpdateStatus.OK);
        break;
      default:
        break;
      }
      
      updateTriadUpdateComplete();
    }
    
    @Override
    public void onQueryError(String to, String from, Serializable payload,
                             ActorError error)
    {
      switch (_server) {
      case 1:
        // Only an in-progress status moves to ERROR, so a status already set to OK is not
        // overwritten by a later error.
        _isSecondaryUpdated.compareAndSet(UpdateStatus.IN_PROGRESS, UpdateStatus.ERROR);
        break;
      case 2:
        _isTertiaryUpdated.compareAndSet(UpdateStatus.IN_PROGRESS, UpdateStatus.ERROR);
        break;
      default:
        break;
      }
      
      updateTriadUpdateComplete();
    }
  }
  
  /**
   * OK and ERROR override isComplete to return true; UNKNOWN and IN_PROGRESS use the default
   * false.
   */
  static enum UpdateStatus {
    UNKNOWN,
    IN_PROGRESS,
    
    OK {
      boolean isComplete() { return true; }
    },
    
    ERROR {
      boolean isComplete() { return true; }
    };

    boolean isComplete()
    {
      return false;
    }
  }
}
