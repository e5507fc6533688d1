/*
 * Acts as a cache backing that forwards loads, writes and deletes of DistCacheEntry objects to a
 * CacheClientTopology. Configuration adds root server addresses and a request timeout, and init
 * loads the topology once those setters have run. Loads and deletes start with retry count 0.
 */
package com.caucho.distcache.websocket;

import com.caucho.config.ConfigException;
import com.caucho.server.distcache.AbstractCacheBacking;
import com.caucho.server.distcache.CacheLoaderCallback;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.util.L10N;

import javax.annotation.PostConstruct;
import javax.cache.Cache;

/**
 * The TieredCacheLoader sends updates to a backing server.
 */
public class TieredCacheLoader
  extends AbstractCacheBacking<Object,Object>
{
  private final static L10N L = new L10N(TieredCacheLoader.class);
  
  private final CacheClientTopology _topology = new CacheClientTopology();

  public void addAddress(String addressList)
  {
    // Splits on commas and whitespace, so "a:6800, b:6801" registers ("a", 6800) and ("b", 6801);
    // an empty token from a leading separator is skipped.
    for (String address : addressList.split("[,\\s]+")) {
      if (! address.equals("")) {
        int p = address.indexOf(':');

        // An entry without a colon, such as "a", fails configuration.
        if (p < 0) {
          throw new ConfigException(L.l("address:port is required at '{0}'", address));
        }

        // The port is everything after the first colon, and text that is not a number throws
        // NumberFormatException.
        int port = Integer.parseInt(address.substring(p + 1));
        address = address.substring(0, p);

        _topology.addRootClient(address, port);
      }
    }
  }
  
  /**
   * The request timeout
   */
  public void setRequestTimeout(long timeout)
  {
    _topology.setRequestTimeout(timeout);
  }

  public long getRequestTimeout()
  {
    return _topology.getRequestTimeout();
  }

  @PostConstruct
  public void init()
  {
    // Runs after configuration, so every address and the timeout are already in the topology.
    _topology.loadTopology();
  }
  
  /**
   * Loads an object from cache.
   *
   * The callback must be called with the resulting data.
   */
  public void load(DistCacheEntry entry, CacheLoaderCallback cb)
  {
    _topology.load(entry, cb, 0);
  }

  /**
   * Store data to the backend
   */
  public void write(DistCacheEntry entry)
  {
    _topology.write(entry);
  }

  /**
   * Remove data from the backend
   */
  public void delete(DistCacheEntry entry)
  {
    _topology.delete(entry, 0);
  }

  protected CacheWebSocketClient getClient(byte[] keyHash)
  {
    return _topology.getClient(keyHash);
  }

  private CacheWebSocketClient getClient(byte []keyHash, int retry)
  {
    return _topology.getClient(keyHash, retry);
  }

  /**
   * Pairs a key with a value as a javax.cache Cache.Entry.
   */
  private static class CacheEntry implements Cache.Entry<Object,Object> {
    private final Object _key;
    private final Object _value;
    
    CacheEntry(Object key, Object value)
    {
      _key = key;
      _value = value;
    }

    @Override
    public Object getKey()
    {
      return _key;
    }
    
    @Override
    public Object getValue()
    {
      return _value;
    }
  }
}
