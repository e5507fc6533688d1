// Stand-in for the host server's base of cache loaders and writers that work on a cache's
// entries: a read-through cache asks load to refresh the entry and waits for the callback at most
// the request timeout; a write-through cache calls write after a put and delete after a remove.
package com.caucho.server.distcache;

import java.util.Collection;
import java.util.Map;

import javax.cache.Cache;
import javax.cache.CacheLoader;
import javax.cache.CacheWriter;

public abstract class AbstractCacheBacking<K,V>
  implements CacheLoader<K,V>, CacheWriter<K,V>
{
  public abstract void load(DistCacheEntry entry, CacheLoaderCallback cb);

  public abstract void write(DistCacheEntry entry);

  public abstract void delete(DistCacheEntry entry);

  public long getRequestTimeout()
  {
    return 10000L;
  }

  @Override
  public Cache.Entry<K,V> load(K key)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }

  @Override
  public Map<K,V> loadAll(Iterable<? extends K> keys)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }

  @Override
  public void write(Cache.Entry<? extends K,? extends V> entry)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }

  @Override
  public void writeAll(Collection<Cache.Entry<? extends K,? extends V>> entries)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }

  @Override
  public void delete(Object key)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }

  @Override
  public void deleteAll(Collection<?> keys)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }
}
