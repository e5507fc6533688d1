/*
 * Remote interface through which startup actors ask a peer for recent entries and receive them
 * back one put at a time.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.query.QueryCallback;
import com.caucho.server.distcache.MnodeValue;

public interface CacheStartupProxy
{
  public void requestStartupUpdates(String from, long delta, QueryCallback cb);
  
  public void startupCachePut(byte []keyHash, byte []cacheHash, MnodeValue mnodeValue, long accessTimeDelta);
}
