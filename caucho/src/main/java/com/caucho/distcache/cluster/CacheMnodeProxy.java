/*
 * Declares the calls CacheMnodeActor sends to other servers through its triad proxy arrays,
 * grouped by its comments into mnode-local and mnode-triad operations. Asynchronous calls deliver
 * their result through a ReplyCallback.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.server.distcache.CacheUpdateWithSource;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.vfs.StreamSource;

public interface CacheMnodeProxy
{
  // mnode local
  public CacheUpdateWithSource localGet(byte []keyHash,
                                        byte []cacheHash,
                                        long version,
                                        int leaseServer);
  
  /**
   * Callback form used by CacheMnodeActor's get and getBackground; the reply is delivered to cb.
   */
  public void localGet(byte []keyHash,
                       byte []cacheHash,
                       long version,
                       int leaseServer,
                       ReplyCallback<CacheUpdateWithSource> cb);

  public void localPut(byte []keyHash,
                       byte []cacheHash,
                       MnodeUpdate update,
                       StreamSource source);
  
  // mnode triad
  public void triadPut(byte []keyHash,
                       byte []cacheHash,
                       MnodeUpdate update,
                       int leaseServer,
                       StreamSource source,
                       ReplyCallback<MnodeUpdate> cb);

  /**
   * Boolean reply of the compare-and-put against valueHash.
   */
  public void triadCompareAndPut(byte []keyHash,
                                 byte []cacheHash,
                                 long valueHash,
                                 MnodeUpdate update,
                                 StreamSource source,
                                 ReplyCallback<Boolean> cb);
  
  /**
   * Replies with a CacheUpdateWithSource whose stream getAndPut hands back to its caller.
   */
  public void triadGetAndPut(byte []keyHash,
                             byte []cacheHash,
                             MnodeUpdate update,
                             StreamSource source,
                             ReplyCallback<CacheUpdateWithSource> cb);
  
  // mnode local
  public void localUpdateTime(byte []keyHash,
                              byte []cacheHash,
                              long version,
                              long expireTimeout,
                              long updateDelta);

  // mnode triad
  public void triadUpdateTime(byte []keyHash,
                              byte []cacheHash,
                              long version,
                              long expireTimeout,
                              long updateDelta);
}
