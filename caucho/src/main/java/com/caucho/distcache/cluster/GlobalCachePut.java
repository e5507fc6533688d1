/*
 * A CachePut subtype with no state of its own; both public constructors pass their arguments
 * straight to the superclass. The copy form reuses an earlier put and sets only the resend flag.
 * The private no-argument constructor means outside code must supply every field or copy an
 * existing put.
 */
package com.caucho.distcache.cluster;

import com.caucho.vfs.StreamSource;

public class GlobalCachePut extends CachePut
{
  private GlobalCachePut()
  {
  }

  public GlobalCachePut(byte[] keyHash,
                        byte[] valueHash,
                        byte[] cacheHash,
                        int flags,
                        long version,
                        long expireTimeout,
                        long idleTimeout,
                        long leaseTimeout,
                        long localReadTimeout, int leaseOwner,
                        StreamSource data,
                        boolean isResend)
  {
    super(keyHash, valueHash, cacheHash, flags,
          version, expireTimeout, idleTimeout, leaseTimeout,
          localReadTimeout, leaseOwner, data, isResend);
  }

  public GlobalCachePut(GlobalCachePut oldPut, boolean isResend)
  {
    super(oldPut, isResend);
  }
}
