/*
 * Declares the operations the local distributed cache uses to reach the cluster layer for one
 * entry: blocking and background reads, puts, compare-and-put, get-and-put, access-time updates
 * and lease notices, all implemented by CacheMnodeActor.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.server.distcache.CacheConfig;
import com.caucho.server.distcache.CacheUpdateWithSource;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.MnodeEntry;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.io.InputStream;

public interface CacheMnodeLocalProxy 
{
  /**
   * In CacheMnodeActor this waits up to 30 seconds and returns null on failure.
   */
  public CacheUpdateWithSource get(byte []keyHash,
                                   byte []cacheHash,
                                   long version,
                                   int leaseServer,
                                   CacheConfig config);
  
  /**
   * Returns without waiting; a reply updates the local entry later.
   */
  public void getBackground(DistCacheEntry entry,
                            MnodeValue mnodeValue);
  
  /**
   * local store/put on data/mnode triad.
   */
  public void put(byte []keyHash,
                  byte []cacheHash,
                  MnodeUpdate update,
                  StreamSource source);
  
  /**
   * local store/put on cluster for a data triad machine
   */
  
  public MnodeUpdate localPut(byte []keyHash,
                              byte []cacheHash,
                              MnodeUpdate update,
                              StreamSource source);
  
  /**
   * The result arrives through cb rather than as a return value.
   */
  public void compareAndPut(byte []keyHash,
                            byte []cacheHash,
                            long valueHash,
                            MnodeUpdate mnodeUpdate,
                            long valueDataId,
                            ReplyCallback<Boolean> cb);
  
  /**
   * Returns the reply's data as a stream, or null.
   */
  public InputStream getAndPut(DistCacheEntry entry,
                               MnodeUpdate mnodeUpdate,
                               long valueDataId);
  
  public void updateTime(HashKey key,
                         HashKey cacheKey,
                         MnodeEntry mnodeEntry);
  
  public void notifyLease(byte []keyHash, byte []cacheHash, int leaseOwner);
}
