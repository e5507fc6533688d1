package com.caucho.distcache.cluster;

import com.caucho.cloud.topology.TriadOwner;
import com.caucho.distcache.ExtCacheEntry;
import com.caucho.server.distcache.CacheConfig;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.util.Alarm;
import com.caucho.util.HashKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * cache entry with lookups delegated to the ClusterCacheManagerImpl.
 */
public final class ProCacheEntry extends DistCacheEntry
{
  private final ClusterCacheManagerImpl _manager;
  
  /**
   * Counts loads recorded through addLoadCount(); it is not synchronized, so concurrent increments
   * can be lost.
   */
  private int _loadCount;
  
  public ProCacheEntry(Object key, HashKey keyHash, TriadOwner owner,
                       ClusterCacheManagerImpl manager)
  {
    super(key, keyHash, owner);
    
    _manager = manager;
    
    // The returned index is not used.
    manager.getSelfIndex();
  }
  
  /**
   * Returns the peeked value.
   */
  @Override
  public Object peek()
  {
    // Reads only the entry's current local mnode value and does not go through the manager, so it
    // can be stale or expired.
    MnodeValue entryValue = getMnodeValue();
    
    if (entryValue != null)
      return entryValue.getValue();
    else
      return null;
  }

  /**
   * Returns the current value.
   */
  @Override
  public Object get(CacheConfig config)
  {
    // Each call takes one timestamp and passes it down, so every validity check within a single
    // get uses the same time.
    long now = Alarm.getCurrentTime();
    
    return _manager.get(this, config, now);
  }
  
  public MnodeValue getMnodeValue(CacheConfig config)
  {
    long now = Alarm.getCurrentTime();
    
    return _manager.getMnodeValue(this, config, now);
  }

  /**
   * gets the stream
   */
  public boolean getStream(OutputStream os, CacheConfig config)
    throws IOException
  {
    return _manager.getStream(this, os, config);
  }

  /**
   * gets the hash
   */
  @Override
  public HashKey getValueHash(Object value, CacheConfig config)
  {
    return _manager.getValueHash(value, config);
  }

  /**
   * Puts the object in the cache.
   *
   * @param value the value to place in the cache
   */
  @Override
  public void put(Object value, CacheConfig config)
  {
    _manager.put(this, value, config);
  }

  /**
   * Puts the stream contents in the cache.
   *
   * @param is the stream to read the value from
   * @param idleTimeout the idle timeout for the entry
   */
  @Override
  public ExtCacheEntry put(InputStream is, CacheConfig config, long idleTimeout)
    throws IOException
  {
    return _manager.putStream(this, is, config, idleTimeout);
  }

  /**
   * Puts the object in the cache.
   *
   * @param value the value to place in the cache
   */
  @Override
  public Object getAndPut(Object value, CacheConfig config)
  {
    return _manager.getAndPut(this, value, config);
  }

  /**
   * Sets a new value if the old value matches.
   */
  @Override
  public HashKey compareAndPut(HashKey testValue, Object value,
                               CacheConfig config)
  {
    // Succeeds only if the current value hash equals testValue; the result is the hash returned by
    // the manager.
    return _manager.compareAndPut(this, testValue, value, config);
  }

  /**
   * Sets a new value if the version matches.
   */
  @Override
  public boolean compareAndPut(long version, HashKey value,
                               CacheConfig config)
  {
    // Version-based compare-and-put, where the match is on the version number rather than the
    // value hash.
    return _manager.compareAndPut(this, version, value, config);
  }

  /**
   * Clears the entry in the cache.
   *
   * @return true if there was a previous value
   */
  @Override
  public boolean remove(CacheConfig config)
  {
    return _manager.remove(this, config);
  }
  
  public int getLoadCount()
  {
    return _loadCount;
  }
  
  /**
   * Increments the counter without synchronization.
   */
  public void addLoadCount()
  {
    _loadCount++;
  }
}
