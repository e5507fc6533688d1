/*
 * Connects local cache metadata storage with a cluster actor that sends and receives put, get and
 * time-update traffic. The constructor builds the actor, starts it, and passes this manager into
 * it, so every other method can rely on the actor existing. Outgoing puts and gets go from here
 * through the actor. Incoming puts come back through localPut, which stores the value data, may
 * notify an earlier lease owner, and then writes the new metadata into the local entry.
 */
package com.caucho.server.distcache;

import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

class CacheMnodeManager
{
  /**
   * Its index is sent as the lease server on every outgoing put.
   */
  private CloudServer _selfServer;
  
  private ClusterCacheManager _cacheManager;
  private CacheDataManager _dataManager;
  
  /**
   * Set once in the constructor and never replaced; the actor also holds a reference back to this
   * manager, which its message handlers use.
   */
  private CacheMnodeActor _mnodeActor;

  CacheMnodeManager(CloudServer selfServer,
                    ClusterCacheManager cacheManager,
                    CacheDataManager dataManager)
  {
    _selfServer = selfServer;
    _cacheManager = cacheManager;
    _dataManager = dataManager;

    // Triad members get the subclass that answers remote gets and accepts triad puts; other
    // servers use the base actor.
    if (selfServer.isTriad()) {
      _mnodeActor = new CacheMnodeTriadActor(selfServer, cacheManager,
                                             this, dataManager);
    }
    else {
      _mnodeActor = new CacheMnodeActor(selfServer, cacheManager,
                                        this, dataManager);
    }

    _mnodeActor.start();
  }

  /**
   * Applies a put received from the cluster: saves the value bytes when needed, sends a
   * lease-change notice if the lease owner changes, and returns the metadata that putLocalValue
   * records for the key.
   */
  protected MnodeValue localPut(CachePut msg, long localReadTimeout)
  {
    HashKey key = new HashKey(msg.getKeyHash());
    // A missing cache hash or value hash in the message stays null here rather than failing.
    HashKey cacheKey = msg.getCacheHash() != null
                     ? new HashKey(msg.getCacheHash())
                     : null;
    HashKey valueHash;
    
    if (msg.getValueHash() != null)
      valueHash = new HashKey(msg.getValueHash());
    else
      valueHash = null;
      
    // The entry is loaded before anything is saved, so its old value can be compared against the
    // incoming message.
    DistCacheEntry entryKey = _cacheManager.loadLocalEntry(key);
    
    MnodeValue oldEntryValue = entryKey.getMnodeValue();
    HashKey oldEntryHash = oldEntryValue != null ? oldEntryValue.getValueHashKey() : null;
    
    // Because && binds tighter than ||, data is saved when there is no old value, or when the old
    // version is not newer and the hash differs; old version 4 with message version 5 and a new
    // hash saves, while old version 6 skips.
    if (valueHash != null
        && (oldEntryValue == null
            || oldEntryValue.getVersion() <= msg.getVersion()
            && ! valueHash.equals(oldEntryHash))) {
      StreamSource source = msg.getStreamSource();

      // The finally block closes the message's stream even if saveData throws, so the source is
      // released on both paths.
      try {
        if (source != null)
          _dataManager.saveData(valueHash, source);
      } finally {
        if (source != null)
          source.close();
      }
    }
    
    // lease owners above the triad indexes are notified when the owner changes
    if (oldEntryValue != null
        && oldEntryValue.getLeaseOwner() > 2
        && oldEntryValue.getLeaseOwner() != msg.getLeaseOwner()) {
      TriadOwner keyOwner = entryKey.getOwner();
      
      _mnodeActor.notifyLeaseChange(key,
                                    keyOwner,
                                    oldEntryValue.getLeaseOwner());
    }
    
    return _cacheManager.putLocalValue(entryKey, msg.getVersion(),
                                       valueHash, null,
                                       cacheKey, msg.getFlags(), 
                                       msg.getExpireTimeout(),
                                       msg.getIdleTimeout(),
                                       msg.getLeaseTimeout(),
                                       msg.getLocalReadTimeout(),
                                       msg.getLeaseOwner());
  }

  void updateTime(HashKey key, MnodeValue mnodeValue)
  {
    _mnodeActor.updateTime(key, mnodeValue);
  }

  public MnodeValue get(ProCacheEntry entry,
                        CacheConfig config)
  {
    return _mnodeActor.get(entry, config);
  }

  /**
   * Sends a local change to the cluster; a null value sends no data source, and this server's
   * index goes out as the lease server.
   */
  public void put(HashKey key, HashKey value, HashKey cacheKey,
                  MnodeValue mnodeValue)
  {
    DataStreamSource dataSource = null;

    if (value != null) {
      dataSource = _dataManager.createDataSource(value);
    }

    _mnodeActor.put(key, value, cacheKey,
                    mnodeValue.getFlags(),
                    mnodeValue.getVersion(),
                    mnodeValue.getExpireTimeout(),
                    mnodeValue.getIdleTimeout(),
                    mnodeValue.getLeaseTimeout(),
                    mnodeValue.getLocalReadTimeout(),
                    _selfServer.getIndex(),
                    dataSource);
  }
}
