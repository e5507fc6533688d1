/*
 * A StartupCachePut subtype adding no state. Its public constructor forwards the key, value and
 * cache hashes, the flags, version, four timeouts, lease owner and update time to the superclass
 * in that order. The private no-argument constructor leaves only the full form open to callers.
 */
package com.caucho.distcache.cluster;

public class GlobalStartupCachePut extends StartupCachePut
{
  private GlobalStartupCachePut()
  {
  }

  public GlobalStartupCachePut(byte []keyHash,
                               byte []valueHash,
                               byte []cacheHash,
                               int flags,
                               long version,
                               long expireTimeout,
                               long idleTimeout,
                               long leaseTimeout,
                               long localReadTimeout,
                               int leaseOwner,
                               long updateTime)
  {
    super(keyHash, valueHash, cacheHash, flags, version,
          expireTimeout, idleTimeout, leaseTimeout, localReadTimeout,
          leaseOwner,
          updateTime);
  }
}
