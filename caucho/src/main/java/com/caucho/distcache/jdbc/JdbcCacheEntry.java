/*
 * A DistCacheEntry tied to a JdbcCacheManager. Its only working read is peek, which returns the
 * value from the mnode state kept by the superclass. Every get, put, compare and remove override
 * returns a fixed null or false, and none of them calls the stored manager.
 */
package com.caucho.distcache.jdbc;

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
 * cache entry for the JdbcCacheManager; value operations are not implemented
 * and return empty results.
 */
public final class JdbcCacheEntry extends DistCacheEntry
{
  private final JdbcCacheManager _manager;
  
  public JdbcCacheEntry(Object key, HashKey keyHash, TriadOwner owner,
                       JdbcCacheManager manager)
  {
    super(key, keyHash, owner);
    
    _manager = manager;
  }
  
  /**
   * Returns the peeked value.
   */
  @Override
  public Object peek()
  {
    // Reads the mnode state kept by DistCacheEntry, not any state of this class, so it yields null
    // until that state is set.
    MnodeValue entryValue = getMnodeValue();
    
    if (entryValue != null)
      return entryValue.getValue();
    else
      return null;
  }

  @Override
  public Object get(CacheConfig config)
  {
    Alarm.getCurrentTime();
    
    return null;
  }

  @Override
  public MnodeValue getMnodeValue(CacheConfig config)
  {
    Alarm.getCurrentTime();
    
    return null;
  }

  public boolean getStream(OutputStream os, CacheConfig config)
    throws IOException
  {
    // Returns false and writes nothing to the output stream.
    return false;
  }

  @Override
  public HashKey getValueHash(Object value, CacheConfig config)
  {
    return null;
  }

  @Override
  public void put(Object value, CacheConfig config)
  {
  }

  @Override
  public ExtCacheEntry put(InputStream is, CacheConfig config, long idleTimeout)
    throws IOException
  {
    return null;
  }

  @Override
  public Object getAndPut(Object value, CacheConfig config)
  {
    return null;
  }

  @Override
  public HashKey compareAndPut(HashKey oldValue, Object value,
                               CacheConfig config)
  {
    // Returns null whether or not the test value matches.
    return null;
  }

  @Override
  public boolean compareAndPut(long version, HashKey value,
                               CacheConfig config)
  {
    // Returns false for every version.
    return false;
  }

  @Override
  public boolean remove(CacheConfig config)
  {
    // Reports no previous value, whatever the entry holds.
    return false;
  }
}
