// Stand-in for the host server's cache store: the cache entries of one server in memory, keyed
// by key hash, with their data in the server's backing; the cluster work goes to its engine.
package com.caucho.server.distcache;

import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.env.service.ResinSystem;
import com.caucho.util.HashKey;

import java.util.concurrent.ConcurrentHashMap;

public class CacheStoreManager
{
  private final ConcurrentHashMap<HashKey,DistCacheEntry> _entryMap
    = new ConcurrentHashMap<HashKey,DistCacheEntry>();

  private final CacheDataBacking _dataBacking = new CacheDataBacking();
  private final LocalStoreManager _localStore
    = new LocalStoreManager(_dataBacking.getDataStore());

  private CacheEngine _cacheEngine;

  public CacheStoreManager(ResinSystem system)
  {
  }

  public void setCacheEngine(CacheEngine cacheEngine)
  {
    _cacheEngine = cacheEngine;
  }

  public CacheEngine getCacheEngine()
  {
    return _cacheEngine;
  }

  public CacheDataBacking getDataBacking()
  {
    return _dataBacking;
  }

  public LocalStoreManager getLocalStoreManager()
  {
    return _localStore;
  }

  public LocalStoreManager getLocalDataManager()
  {
    return _localStore;
  }

  public DistCacheEntry getCacheEntry(HashKey key, HashKey cacheKey)
  {
    DistCacheEntry entry = _entryMap.get(key);

    if (entry == null) {
      entry = new DistCacheEntry(this, key, cacheKey);

      DistCacheEntry oldEntry = _entryMap.putIfAbsent(key, entry);

      if (oldEntry != null)
        entry = oldEntry;
    }

    return entry;
  }

  /**
   * Null when the server has no entry of the key.
   */
  public DistCacheEntry getCacheEntry(HashKey key)
  {
    return _entryMap.get(key);
  }

  public DistCacheEntry loadLocalEntry(HashKey key, HashKey cacheKey)
  {
    return getCacheEntry(key, cacheKey);
  }

  /**
   * Sets the access of the entry when it still has that version.
   */
  public void saveLocalUpdateTime(HashKey key, long version,
                                  long accessTimeout, long updateTime)
  {
    DistCacheEntry entry = getCacheEntry(key);

    if (entry != null && entry.getMnodeEntry().getVersion() == version)
      entry.getMnodeEntry().setAccess(accessTimeout, updateTime);
  }

  public void clearLeases()
  {
    for (DistCacheEntry entry : _entryMap.values()) {
      entry.clearLease();
    }
  }

  /**
   * The store keeps every entry for the life of the server; none is ephemeral.
   */
  public void clearEphemeralEntries()
  {
  }

  /**
   * The entry of the key hash, which keeps the key object.
   */
  public DistCacheEntry getCacheEntry(HashKey key, HashKey cacheKey, Object keyObject)
  {
    DistCacheEntry entry = getCacheEntry(key, cacheKey);

    entry.setKey(keyObject);

    return entry;
  }

  /**
   * The configuration of the cache with the hash, empty until a cache sets it.
   */
  public CacheConfig getCache(HashKey cacheKey)
  {
    CacheConfig config = _cacheMap.get(cacheKey);

    if (config == null) {
      _cacheMap.putIfAbsent(cacheKey, new CacheConfig());
      config = _cacheMap.get(cacheKey);
    }

    return config;
  }

  private final ConcurrentHashMap<HashKey,CacheConfig> _cacheMap
    = new ConcurrentHashMap<HashKey,CacheConfig>();
}
