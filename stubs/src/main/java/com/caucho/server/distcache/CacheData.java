// Stand-in for the host server's stored entry row: the keys of an entry, its value and its last
// access time.
package com.caucho.server.distcache;

import com.caucho.util.HashKey;

public class CacheData extends MnodeValue
{
  private final HashKey _key;
  private final HashKey _cacheKey;
  private final long _accessTime;

  CacheData(HashKey key, HashKey cacheKey, MnodeEntry entry)
  {
    super(entry.getValueHash(), entry.getValueLength(), entry.getVersion(), entry);

    _key = key;
    _cacheKey = cacheKey;
    _accessTime = entry.getLastAccessedTime();
  }

  public HashKey getKey()
  {
    return _key;
  }

  public HashKey getCacheKey()
  {
    return _cacheKey;
  }

  public long getAccessTime()
  {
    return _accessTime;
  }
}
