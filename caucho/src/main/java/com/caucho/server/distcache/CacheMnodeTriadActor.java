/*
 * Extends the base metadata actor with the behaviour of a triad server. It sends puts to the other
 * triad members, and it answers remote cacheGet queries with the stored metadata, attaching the
 * value stream only when the requester's version is older. On the primary owner it can hand an
 * expired lease to the requester. Incoming puts are applied through the manager's localPut. A
 * triad put is also passed on to the other triad members, and a lease change produces a notice to
 * the earlier owner's cluster-cache address.
 */
package com.caucho.server.distcache;

import com.caucho.bam.Message;
import com.caucho.bam.Query;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.util.Alarm;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheMnodeTriadActor extends CacheMnodeActor
{
  private static final Logger log
    = Logger.getLogger(CacheMnodeTriadActor.class.getName());

  private CloudServer _self;
  /**
   * Pod of this server, used to find the primary triad server for a key and to look up servers by
   * index.
   */
  private CloudPod _pod;

  private ClusterCacheManager _cacheManager;
  private CacheDataManager _dataManager;

  CacheMnodeTriadActor(CloudServer selfServer,
                       ClusterCacheManager clusterManager,
                       CacheMnodeManager mnodeManager,
                       CacheDataManager dataManager)
  {
    super(selfServer, clusterManager, mnodeManager, dataManager);

    _self = selfServer;

    _cacheManager = clusterManager;
    _dataManager = dataManager;

    _pod = selfServer.getPod();

    // The listener is registered at construction, so orphaned values are reloaded for as long as
    // the data manager runs.
    dataManager.addOrphanListener(new TriadMnodeOrphanListener());
  }

  /**
   * Marks the value as cluster data only when both a data source and a hash are present, then
   * sends the metadata to every remote triad member without attaching a stream.
   */
  @Override
  void put(HashKey key, HashKey value, HashKey cacheKey,
           int flags,
           long version,
           long expireTimeout,
           long idleTimeout,
           long leaseTimeout,
           long localReadTimeout,
           int leaseServer,
           DataStreamSource dataSource)
  {
    byte[] keyHash = key.getHash();
    byte[] valueHash = value != null ? value.getHash() : null;
    byte[] cacheHash = cacheKey != null ? cacheKey.getHash() : null;

    if (dataSource != null && valueHash != null) {
      _dataManager.saveClusterData(valueHash);
    }

    CachePut msg = new CachePut(keyHash, valueHash, cacheHash,
                                flags, version,
                                expireTimeout, idleTimeout, leaseTimeout,
                                localReadTimeout, leaseServer, null, false);

    getBamSender().messageAllTriadRemote(msg);
  }

  /**
   * Answers a remote get: a missing or implicit-null entry replies null; otherwise the reply holds
   * the stored metadata and may update the lease.
   */
  @Query
  public boolean cacheGet(long id, String to, String from, CacheGet msg)
  {
    CachePut result;

    HashKey keyHash = new HashKey(msg.getKey());
    long version = msg.getVersion();

    DistCacheEntry entryKey = _cacheManager.loadLocalEntry(keyHash);

    MnodeValue mnodeValue = entryKey.getMnodeValue();

    if (mnodeValue == null || mnodeValue.isImplicitNull()) {
      result = null;
    }
    else {
      StreamSource source = null;

      HashKey valueHash = mnodeValue.getValueHashKey();

      // The stream is attached only when the requester is behind: asking with version 3 against
      // stored 5 replies version 5 with data, while asking with version 5 replies version 5 with
      // just the hash.
      if (version < mnodeValue.getVersion()) {
        version = mnodeValue.getVersion();

        if (valueHash != null) {
          DataStreamSource dataSource = _dataManager.createDataSource(valueHash);

          if (dataSource != null) {
            source = new StreamSource(dataSource);
          }

          // Starts loading value bytes that are not yet local, so the attached stream can supply
          // them.
          if (! _dataManager.isDataAvailable(valueHash)) {
            _dataManager.loadData(valueHash, mnodeValue.getFlags());
          }
        }
      }

      // The lease check runs on each non-null reply, whether or not the requester's version was
      // older.
      updateLease(entryKey, mnodeValue, msg.getServer());

      result = new CachePut(keyHash.getHash(),
                            valueHash != null ? valueHash.getHash() : null,
                            mnodeValue.getCacheHash(),
                            mnodeValue.getFlags(),
                            version,
                            mnodeValue.getExpireTimeout(),
                            mnodeValue.getIdleTimeout(),
                            mnodeValue.getLeaseTimeout(),
                            mnodeValue.getLocalReadTimeout(),
                            mnodeValue.getLeaseOwner(),
                            source,
                            false);
    }

    if (log.isLoggable(Level.FINER)) {
      log.finer(this + " cacheGet -> " + result
                + "\n  to=" + to + " from=" + from
                + "\n  to-server=" + msg.getServer()
                + "\n  " + mnodeValue
                + "\n  " + getBroker());
    }

    // The reply goes through the broker by query id, not as a return value; returning true marks
    // the query as handled.
    getBroker().queryResult(id, from, to, result);

    return true;
  }

  /**
   * Only the primary triad server for the key may reassign a lease, which keeps concurrent triad
   * members from granting it twice.
   */
  private void updateLease(DistCacheEntry entryKey,
                           MnodeValue mnodeValue,
                           int leaseServer)
  {
    TriadOwner keyOwner = entryKey.getOwner();

    if (_pod.getTriadServerDispatcher().primary(keyOwner) == _self) {
      long now = Alarm.getCurrentTime();

      // Locking the entry makes the expiry test and the new owner one step for threads that share
      // this entry object.
      synchronized (entryKey) {
        // The lease moves only when it has expired and the requesting server index is above 2.
        if (mnodeValue.isLeaseExpired(now)
            && leaseServer > 2) {
          mnodeValue.setLeaseOwner(leaseServer, now);
          
        }
      }
    }
  }

  @Message
  public boolean cachePut(String to, String from, CachePut msg)
  {
    if (log.isLoggable(Level.FINER)) {
      log.finer(dbgId() + " put from=" + from + " " + msg);
    }

    // A local timeout of -1 is passed on to localPut.
    long localTimeout = -1;

    getMnodeManager().localPut(msg, localTimeout);

    return true;
  }

  /**
   * Applies the put locally first, then sends a copy to the remote triad members; the copy carries
   * no stream source.
   */
  @Message
  public boolean triadCachePut(String to, String from, TriadCachePut msg)
  {
    if (log.isLoggable(Level.FINER)) {
      log.finer(dbgId() + " triad-put from=" + from + " " + msg);
    }

    long localTimeout = -1;

    getMnodeManager().localPut(msg, localTimeout);

    CachePut updatePut = new CachePut(msg, false);

    getBamSender().messageAllTriadRemote(updatePut);

    return true;
  }

  @Message
  public boolean triadUpdateTime(String to, String from,
                                    TriadUpdateTime msg)
  {
    if (log.isLoggable(Level.FINER)) {
      log.finer(dbgId() + " triad-update-time from=" + from + " " + msg);
    }

    HashKey keyHash = new HashKey(msg.getKeyHash());

    // The delta is added to this server's current time, so the sender passes a relative offset
    // rather than its own clock value.
    long delta = msg.getUpdateDelta();
    long now = Alarm.getCurrentTime();

    _cacheManager.saveLocalUpdateTime(keyHash,
                                      msg.getVersion(),
                                      msg.getIdleTimeout(),
                                      delta + now);

    return true;
  }


  /**
   * Only the primary for the key sends the notice; other triad members return at once.
   */
  @Override
  protected void notifyLeaseChange(HashKey key,
                                   TriadOwner keyOwner,
                                   int leaseOwner)
  {
    if (_pod.getTriadServerDispatcher().primary(keyOwner) != _self)
      return;
    
    NotifyLeaseOwner notifyMsg = new NotifyLeaseOwner(key.getHash());
      
    CloudServer []serverList = _pod.getServerList();

    // An index outside the pod's server list, such as -1, sends nothing.
    if (0 <= leaseOwner && leaseOwner < serverList.length) {
      ClusterServer server
        = serverList[leaseOwner].getData(ClusterServer.class);

      String jid = "cluster-cache@" + server.getBamAdminName();

      getBroker().message(jid, getJid(), notifyMsg);
    }
  }

  /**
   * When the data manager reports an orphaned value hash, the value is loaded again with a fixed
   * flags value of 4.
   */
  class TriadMnodeOrphanListener implements MnodeOrphanListener {
    public void onOrphanValue(HashKey valueHash)
    {
      int flags = 4;
      _dataManager.loadData(valueHash, flags);
    }
  }

}
