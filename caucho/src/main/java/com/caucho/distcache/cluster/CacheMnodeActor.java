/*
 * Routes distributed-cache mnode reads, writes and lease notices between this server and the triad
 * servers that own each key hash, and applies replies to the local cache store. Outgoing calls
 * pick a CacheMnodeProxy from a triad shard array by key hash and pass a ReplyFutureCallback.
 * Blocking methods then wait on that callback with a timeout, while background ones return at
 * once. Replies that carry data are written locally through localPut, which never replaces a newer
 * version and saves new value data through the data manager. Incoming calls such as localGet and
 * localPut arrive on this object, which the constructor registers as an actor; start must run
 * before membership changes clear leases.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.BamError;
import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.bam.proxy.ProxyActor;
import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.bam.proxy.ReplyFutureCallback;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.bam.BamTriadDispatcher;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.ClusterServerListener;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.cloud.topology.TriadShard;
import com.caucho.server.distcache.CacheConfig;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.CacheUpdateWithSource;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.LocalStoreManager;
import com.caucho.server.distcache.MnodeEntry;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.util.Hex;
import com.caucho.util.L10N;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheMnodeActor implements ClusterServerListener, CacheMnodeLocalProxy
{
  private static final L10N L
    = new L10N(CacheMnodeActor.class);
  
  /**
   * Actor name used for the registered bean actor and for all three proxy views, so calls built
   * here address the same-named actor on other servers.
   */
  protected static String UID = "cluster-cache-mnode";
  
  private static final Logger log
    = Logger.getLogger(CacheMnodeActor.class.getName());
  
  /**
   * This server's place in the cloud; its index is compared with triad primaries and lease owners
   * to decide lease handling.
   */
  private CloudServer _self;
  
  private ProxyActor<CacheMnodeActor> _proxyActor;

  private CacheStoreManager _cacheManager;
  private CacheDataManager _dataManager;
  private LocalStoreManager _localCacheManager;
  
  /**
   * Per-shard proxies built with ANY dispatch, so the chosen target may be this server; used for
   * compare-and-put, get-and-put and access-time updates.
   */
  private TriadShard<CacheMnodeProxy> _triadFirst;
  /**
   * Per-shard proxies built with REMOTE dispatch; used for gets and triad puts.
   */
  private TriadShard<CacheMnodeProxy> _triadRemoteFirst;
  
  private CacheMnodeProxy _triadRemoteAll;
  
  /**
   * Registration and proxy creation happen here, so the actor is addressable once built; reacting
   * to membership changes waits for start.
   */
  CacheMnodeActor(CloudServer self,
                  CacheStoreManager cacheManager,
                  CacheDataManager dataManager)
  {
    _self = self;
    
    _cacheManager = cacheManager;
    _dataManager = dataManager;
    _localCacheManager = cacheManager.getLocalStoreManager();
    
    BamCloudManager cloudManager = BamCloudManager.create();
    
    // Timeout of 10 seconds for the two first-proxy arrays; the blocking calls below also apply
    // their own waits (30 s for get, 5 s for get-and-put).
    long timeout = 10000L;

    // Registers this object under UID and keeps the returned proxy actor, whose address toString
    // reports.
    _proxyActor = cloudManager.registerBeanActor(this, UID);
    
    _triadFirst = cloudManager.createTriadFirstProxyArray(CacheMnodeProxy.class, 
                                                          UID,
                                                          self.getPod(),
                                                          BamTriadDispatcher.RemoteEnum.ANY,
                                                          BamCloudManager.ResultEnum.ACTIVE,
                                                          timeout);
    
    _triadRemoteFirst = cloudManager.createTriadFirstProxyArray(CacheMnodeProxy.class, 
                                                                UID,
                                                                self.getPod(),
                                                                BamTriadDispatcher.RemoteEnum.REMOTE,
                                                                BamCloudManager.ResultEnum.ACTIVE,
                                                                timeout);
    
    _triadRemoteAll = cloudManager.createTriadAllRemoteProxy(CacheMnodeProxy.class, 
                                                             UID);
  }
  
  protected ProxyActor<CacheMnodeActor> getProxyActor()
  {
    return _proxyActor;
  }
  
  protected String getAddress()
  {
    return getProxyActor().getAddress();
  }
  
  protected LocalStoreManager getLocalCacheManager()
  {
    return _localCacheManager;
  }
  
  /**
   * Clears ephemeral entries first, then registers for server start and stop events; until this
   * runs, membership changes do not clear leases.
   */
  protected void start()
  {
    _cacheManager.clearEphemeralEntries();
    
    NetworkClusterSystem.getCurrent().addServerListener(this);
  }
  
  public void serverStart(ClusterServer server)
  {
    // clear local leases when one of the first three servers changes
    if (server.getIndex() < 3)
      _cacheManager.clearLeases();
  }
  
  /**
   * Same rule as serverStart: a stop of server index 0, 1 or 2 clears all local leases, so index 2
   * clears and index 3 does not.
   */
  public void serverStop(ClusterServer server)
  {
    if (server.getIndex() < 3)
      _cacheManager.clearLeases();
  }

  /**
   * Blocking read: sends an asynchronous localGet to the first remote triad server for the key and
   * waits up to 30 seconds on the callback. The GetCallback stores any non-empty reply locally
   * before the wait ends. A connection failure is logged at FINEST and other failures at WARNING;
   * both give null. serverIndex is passed on as the requested lease owner.
   */
  @Override
  public CacheUpdateWithSource get(byte []key,
                                   byte []cacheKey,
                                   long version,
                                   int serverIndex,
                                   CacheConfig config)
  {
    if (log.isLoggable(Level.FINEST)) {
      log.finest(this + " get start "
             + HashKey.create(key) + " " + TriadOwner.getHashOwner(key));
    }
    
    GetCallback getCallback = new GetCallback(key, cacheKey);
    
    try {
      _triadRemoteFirst.get(key).localGet(key,
                                          cacheKey,
                                          version,
                                          serverIndex,
                                          getCallback);
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }

    long timeout = 30000;
    
    try {
      CacheUpdateWithSource result = getCallback.get(timeout);
      
      if (log.isLoggable(Level.FINEST)) {
        log.finest(this + " get start "
                   + HashKey.create(key) + " " + TriadOwner.getHashOwner(key));
      }
      
      return result;
    } catch (RemoteConnectionFailedException e) {
      log.log(Level.FINEST, e.toString(), e);
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }
    
    return null;
  }

  /**
   * Non-blocking variant of get: sends the request to the owner's first remote triad server and
   * returns without waiting; the GetCallback applies any reply locally when it arrives. Dispatch
   * failures are only logged.
   */
  @Override
  public void getBackground(DistCacheEntry entry, MnodeValue mnodeValue)
  {
    byte []key = entry.getKeyHash().getHash();
    byte []cacheHash = entry.getCacheKeyHash();
    
    TriadOwner owner = TriadOwner.getHashOwner(key);
    
    try {
      // Requests from here always name server index 0 as the lease owner.
      int serverIndex = 0;
      long version = entry.getMnodeEntry().getVersion();
      
      // A zero data id means the value is not held locally. Version 0 then asks for the full value
      // instead of a version-relative reply.
      if (entry.getMnodeEntry().getValueDataId() == 0) {
        // a value not stored locally requests a full get
        version = 0;
      }
      
      GetCallback cb = new GetCallback(key, cacheHash, mnodeValue);
      
      _triadRemoteFirst.get(owner).localGet(key,
                                            cacheHash,
                                            version,
                                            serverIndex,
                                            cb);
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }
  }
  
  /**
   * Serving side of a get: answers from this server's own entry through loadCacheSource, asking
   * for the value stream, and logs the result at FINER.
   */
  public CacheUpdateWithSource localGet(byte []key,
                                        byte []cacheKey,
                                        long version,
                                        int requestLeaseOwner)
  {
    CacheUpdateWithSource result = loadCacheSource(HashKey.create(key),
                                                   HashKey.create(cacheKey),
                                                   version,
                                                   requestLeaseOwner,
                                                   true);
    
    if (log.isLoggable(Level.FINER)) {
      log.finer("CacheLocalGet " + HashKey.create(key)
                + " request-lease=" + requestLeaseOwner
                + " -> " + result);
    }
      
    return result;
  }
  
  /**
   * Only the primary of the key's triad owner records the lease. Any other server serves the
   * value without touching leases.
   */
  private CacheUpdateWithSource loadCacheSource(HashKey key,
                                                HashKey cacheKey,
                                                long requestVersion,
                                                int requestLeaseOwner,
                                                boolean isValueStream)
  {
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    TriadOwner owner = TriadOwner.getHashOwner(key.getHash());
    
    // the key's triad owner records the requester's lease
    if (owner.getPrimary() == _self.getIndex())
      entry.updateLease(requestLeaseOwner);
    
    // Returns the entry's cache stream for requestVersion; the localGet path always passes true
    // for isValueStream.
    return entry.loadCacheStream(requestVersion,
                                 isValueStream);
  }
  
  protected void updateLease(DistCacheEntry entry,
                             MnodeEntry mnodeEntry,
                             int leaseServer)
  {
  }
  
  @Override
  public void put(byte []keyHash,
                  byte []cacheHash,
                  MnodeUpdate mnodeUpdate,
                  StreamSource dataSource)
  {
    // put immediately to triad
    putToTriad(keyHash, cacheHash, mnodeUpdate, dataSource);
  }
  
  /**
   * Applies the update to this server's entry and returns the entry's remote update afterwards,
   * which is still the older state when the update was dropped as stale.
   */
  public MnodeUpdate localPut(byte []keyHash,
                              byte []cacheHash,
                              MnodeUpdate update,
                              StreamSource source)
  {
    HashKey key = new HashKey(keyHash);
    HashKey cacheKey = new HashKey(cacheHash);
    
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    localPut(entry, update, source);
    
    return entry.getMnodeEntry().getRemoteUpdate();
  }
  
  /**
   * Stores an update in the local entry without replacing a newer version. With a nonzero value
   * hash the data id comes from the current entry when version and hash both match, from newly
   * saved source data, or from the current entry when no source is given but the hash matches; no
   * source with a different hash is an error. A zero value hash stores data id 0.
   */
  private void localPut(DistCacheEntry cacheEntry,
                        MnodeUpdate update,
                        StreamSource source)
  {
    long valueHash = update.getValueHash();
    MnodeEntry oldValue = cacheEntry.getMnodeEntry();
    long oldValueHash = oldValue.getValueHash();
    
    long valueDataId = 0;
    
    if (valueHash != 0) {
      // Identical version and value hash: the stored data id is reused and nothing is rewritten.
      if (update.getVersion() == oldValue.getVersion()
          && valueHash == oldValueHash) {
        valueDataId = oldValue.getValueDataId();

        if (source != null)
          source.close();
      }
      else {
        // Example: stored version 7, incoming version 5 returns here without touching the entry or
        // lease; incoming version 7 with a different hash, or version 8, goes on to save data.
        if (oldValue.getVersion() > update.getVersion()) {
          if (source != null)
            source.close();

          return; // a newer version is already stored
        }
        
        try {
          if (source != null) {
            valueDataId = _dataManager.saveData(source);
          } else {
            // Without a source, only an unchanged value hash lets the stored data id be reused.
            if (oldValue.getValueHash() == update.getValueHash()) {
              valueDataId = oldValue.getValueDataId();
            }
            else {
              throw new IllegalStateException(L.l("{0}: data update {1} with missing source {2}", cacheEntry, update, source));
            }
          }
        } finally {
          // The source is closed whether saving succeeds or throws.
          if (source != null)
            source.close();
        }
      }
    }
    
    // The lease is taken only when the update names this server as lease owner.
    if (update.getLeaseOwner() == _self.getIndex())
      cacheEntry.updateLease(update.getLeaseOwner());
    
    // Also runs for a zero value hash, storing data id 0.
    cacheEntry.putLocalValue(update, valueDataId, null);
  }
  
  /**
   * Sends a write to the first remote triad server for the key, naming this server as lease owner
   * and stamping the update with the current time; UpdateCallback then settles the local lease.
   * The data sent is read from the local entry's value stream, and the source argument only takes
   * part in the first consistency check.
   */
  private void putToTriad(byte []keyHash,
                          byte []cacheHash,
                          MnodeValue mnodeValue,
                          StreamSource source)
  {
    // A nonzero value hash needs data to send.
    if (source == null && mnodeValue.getValueHash() != 0) {
      throw new IllegalStateException(L.l("Mismatched values mnode={0} source={1}", mnodeValue, source));
    }
    
    long putTimeout = 5000L;
    
    HashKey key = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    
    DistCacheEntry entry = _cacheManager.getCacheEntry(key, cacheKey);
    
    // use the source from the entry
    source = entry.getValueStream();
    
    // The entry must hold value data whenever the hash is nonzero; an existing stream is wrapped
    // in a new StreamSource before sending.
    if (source == null && mnodeValue.getValueHash() != 0)
      throw new NullPointerException();
    else if (source != null)
      source = new StreamSource(source);
    
    int requestLeaseOwner = _self.getIndex();
    
    long now = CurrentTime.getCurrentTime();
    
    _triadRemoteFirst.get(keyHash).triadPut(keyHash,
                                            cacheHash, 
                                            new MnodeUpdate(mnodeValue,
                                                            requestLeaseOwner,
                                                            now),
                                                            requestLeaseOwner,
                                                            source,
                                                            new UpdateCallback(keyHash, putTimeout));
  }
  
  /**
   * Sends a compare-and-put to the first triad server for the key, which may be this server,
   * wrapping the data for valueDataId in a new StreamSource when the data manager returns one. The
   * outcome goes to cb; nothing waits here.
   */
  public void compareAndPut(byte []keyHash,
                            byte []cacheHash,
                            long valueHash,
                            MnodeUpdate mnodeUpdate,
                            long valueDataId,
                            ReplyCallback<Boolean> cb)
  {
    StreamSource source = _dataManager.createDataSource(valueDataId);
    
    if (source != null)
      source = new StreamSource(source);
    
    _triadFirst.get(keyHash).triadCompareAndPut(keyHash,
                                                cacheHash,
                                                valueHash,
                                                mnodeUpdate,
                                                source,
                                                cb);
  }

  /**
   * Sends a get-and-put to the key's first triad server and blocks up to 5 seconds for the reply.
   * Returns an input stream over the reply's data, or null when the reply is null, has no stream,
   * or the stream cannot be opened (logged at FINE).
   */
  public InputStream getAndPut(DistCacheEntry entry,
                               MnodeUpdate mnodeUpdate,
                               long valueDataId)
  {
    StreamSource source = _dataManager.createDataSource(valueDataId);
    
    byte []keyHash = entry.getKeyHash().getHash();
    
    byte []cacheHash = entry.getCacheKeyHash();
    
    long clusterReadTimeout = 5000L;
    
    GetAndPutCallback cb = new GetAndPutCallback();
    
    if (source != null)
      source = new StreamSource(source);
    
    _triadFirst.get(keyHash).triadGetAndPut(keyHash,
                                            cacheHash,
                                            mnodeUpdate,
                                            source,
                                            cb);

    CacheUpdateWithSource result = cb.get(clusterReadTimeout);
    
    if (result != null) {
      StreamSource resultSource = result.getStreamSource();
      
      if (resultSource != null) {
        try {
          return resultSource.getInputStream();
        } catch (IOException e) {
          log.log(Level.FINE, e.toString(), e);
        }
      }
    }
    
    return null;
  }
  
  protected CacheUpdateWithSource triadGetAndPut(byte []keyHash,
                                                 byte []cacheHash,
                                                 MnodeUpdate mnodeUpdate,
                                                 StreamSource source)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }
  
  protected boolean triadCompareAndPut(byte []keyHash,
                                       byte []cacheHash,
                                       long valueHash,
                                       MnodeUpdate update,
                                       StreamSource source)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }
  
  /**
   * Update the cluster.
   */
  public void updateTime(HashKey key,
                         HashKey cacheKey,
                         MnodeEntry mnodeEntry)
  {
    byte []keyHash = key.getHash();
    byte []cacheHash = cacheKey.getHash();
    long now = CurrentTime.getCurrentTime();
    // Last access as an offset from now: an entry accessed 2000 ms ago gives -2000.
    long delta = mnodeEntry.getLastAccessedTime() - now;
    
    // No reply callback is passed, so this does not wait for the triad.
    _triadFirst.get(keyHash)
               .triadUpdateTime(keyHash,
                                cacheHash,
                                mnodeEntry.getVersion(),
                                mnodeEntry.getAccessedExpireTimeout(),
                                delta);
  }

  protected void localNotifyLeaseChange(HashKey key,
                                        HashKey cacheKey,
                                        TriadOwner oldKeyOwner,
                                        int leaseOwner)
  {
  }
  
  public void notifyLease(byte []keyHash, byte []cacheHash, int leaseOwner)
  {
  }
  
  /**
   * Drops this server's lease on the key by loading the local entry and clearing its lease.
   */
  public void notifyLeaseOwner(byte []keyHashBuffer, byte []cacheHashBuffer)
  {
    HashKey key = new HashKey(keyHashBuffer);
    HashKey cacheKey = new HashKey(cacheHashBuffer);
    
    if (log.isLoggable(Level.FINER)) {
      log.finer(this + " notify-lease-owner " + key);
    }
    
    DistCacheEntry entry = _cacheManager.loadLocalEntry(key, cacheKey);
    
    entry.clearLease();
  }
  
  /**
   * Used as the prefix of this actor's log messages.
   */
  @Override
  public String toString()
  {
    return (getClass().getSimpleName()
            + "[" + getAddress() + "]");
  }
  
  /**
   * Future for a put reply: a non-null reply is written locally before the future completes, and
   * completion sits in finally so waiters are released even if the local write throws.
   */
  class PutCallback extends ReplyFutureCallback<CacheUpdateWithSource>
  {
    private final byte []_keyHash;
    private final byte []_cacheHash;
    
    PutCallback(byte []keyHash, byte []cacheHash)
    {
      _keyHash = keyHash;
      _cacheHash = cacheHash;
    }

    @Override
    public void onReply(CacheUpdateWithSource put)
    {
      try {
        if (put != null) {
          localPut(_keyHash, _cacheHash, put, put.getStreamSource());
        }
      } finally {
        super.onReply(put);
      }
    }
  }
  
  /**
   * Reply handler for putToTriad that settles the local lease once the triad answers.
   */
  class UpdateCallback extends ReplyFutureCallback<MnodeUpdate>
  {
    private byte []_key;
    private long _localReadTimeout;
    
    UpdateCallback(byte []key, long localReadTimeout)
    {
      _key = key;
      _localReadTimeout = localReadTimeout;
    }

    @Override
    public void onReply(MnodeUpdate put)
    {
      try {
        // Looks up the entry by key hash alone; when none exists, nothing changes.
        DistCacheEntry entry = _cacheManager.getCacheEntry(HashKey.create(_key));
        
        if (entry != null) {
          // If this server is the reply's lease owner it keeps the lease; otherwise a server
          // outside the triad clears it, and a triad server leaves its lease as is.
          if (_self.getIndex() == put.getLeaseOwner()) {
            entry.updateLease(put.getLeaseOwner());
          }
          else if (! _self.isTriad()) {
            entry.clearLease();
          }
        }
      } finally {
        super.onReply(put);
      }
    }
  }
  
  /**
   * Plain future; getAndPut reads its result with a timed get.
   */
  private class GetAndPutCallback extends ReplyFutureCallback<CacheUpdateWithSource>
  {
  }
  
  /**
   * Future for get replies; non-empty replies are stored locally before the future completes.
   */
  private class GetCallback extends ReplyFutureCallback<CacheUpdateWithSource>
  {
    private final byte []_key;
    private final byte []_cacheKey;
    private final MnodeValue _mnodeValue;

    GetCallback(byte []key, byte []cacheKey)
    {
      _key = key;
      _cacheKey = cacheKey;
      _mnodeValue = null;
    }
    
    GetCallback(byte []key, byte []cacheKey, MnodeValue mnodeValue)
    {
      _key = key;
      _cacheKey = cacheKey;
      _mnodeValue = mnodeValue;
    }

    @Override
    public void onError(BamError error)
    {
      // Errors are logged at FINER and then passed to the future.
      log.finer(this + " " + error);
      
      super.onError(error);
    }

    @Override
    public void onReply(CacheUpdateWithSource put)
    {
      try {
        // A null reply is only logged; a reply whose value hash and version are both 0 has nothing
        // to store and is skipped.
        if (put == null) {
          log.finer(this + " onReply(null)");
        }
        else if (put.getValueHash() != 0L
                 || put.getVersion() != 0L) {
          localPut(_key, _cacheKey, put, put.getStreamSource());
        }
      } finally {
        super.onReply(put);
      }
    }
    
    @Override
    public String toString()
    {
      // Shows the first four bytes of the key in hex.
      return (getClass().getSimpleName()
          + "[" + Hex.toHex(_key, 0, 4) + "]");
    }
  }
}
