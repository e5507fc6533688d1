// Stand-in for the host server's LRU cache: keeps the most recently used entries up to a size.
package com.caucho.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K,V>
{
  private final LinkedHashMap<K,V> _map;

  public LruCache(final int capacity)
  {
    _map = new LinkedHashMap<K,V>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
      {
        return size() > capacity;
      }
    };
  }

  public synchronized V get(K key)
  {
    return _map.get(key);
  }

  public synchronized V put(K key, V value)
  {
    return _map.put(key, value);
  }
}
