/*
 * Spreads cache entry metadata between pods. put() sends a GlobalCachePut query to one server in
 * every other pod, and globalCachePut() is the receiving side: it relays the update to this pod's
 * remote triad servers, asks the sender for any value data it lacks, and replies "ok". Value data
 * itself is not carried in these puts; put() marks it as cluster data locally and receivers fetch
 * it with a DataGet. A failed query is retried once through GlobalQueryCallback against up to
 * three servers of the target pod.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.BamError;
import com.caucho.bam.Query;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.bam.BamTriadSender;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.util.HashKey;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Actor to manage the cluster cache.
 */
public class CacheMnodeGlobalActor extends AbstractCloudActor
{
  private static final Logger log
    = Logger.getLogger(CacheMnodeGlobalActor.class.getName());
  
  private CloudServer _self;
  private CloudSystem _cloudSystem;
  
  private CloudPod _pod;
  private CloudPod _globalOwnerPod;
  
  private BamTriadSender _globalTriadSender;

  private ClusterCacheManagerImpl _cacheManager;
  private CacheDataManager _dataManager;

  CacheMnodeGlobalActor(CloudServer selfServer,
                        ClusterCacheManagerImpl cacheManager,
                        CacheDataManager dataManager,
                        CacheClusterBackingImpl cacheBacking)
  {
    super("cluster-cache", selfServer.getPod());

    _self = selfServer;
    _cacheManager = cacheManager;
    _dataManager = dataManager;
    
    _pod = selfServer.getPod();
    _cloudSystem = _pod.getSystem();
    
    // The global owner pod is the first pod in this server's cluster, or null when the cluster
    // lists no pods; the triad sender exists only in the non-null case.
    CloudCluster ownerCluster = _self.getCluster();
    _globalOwnerPod = null;
    if (ownerCluster.getPodList().length > 0) {
      _globalOwnerPod = ownerCluster.getPodList()[0];
    }
    
    if (_globalOwnerPod != null) {
      _globalTriadSender = new BamTriadSender(getSender(),
                                                 _globalOwnerPod,
                                                 "cluster-cache");
    }
  }
  
  void put(HashKey key,
           HashKey value,
           HashKey cacheKey,
           int flags,
           long version, 
           long expireTimeout,
           long idleTimeout,
           long leaseTimeout,
           long localReadTimeout,
           int server,
           DataStreamSource dataSource)
  {
    byte []keyHash = key.getHash();
    byte []valueHash = value != null ? value.getHash() : null;
    byte []cacheHash = cacheKey != null ? cacheKey.getHash() : null;

    // Only a put that carries both a value hash and a data source records the value as cluster
    // data; otherwise metadata alone is sent.
    if (dataSource != null && valueHash != null) {
      _dataManager.saveClusterData(valueHash);
    }

    CachePut msg = new GlobalCachePut(keyHash,
                           valueHash,
                           cacheHash,
                           flags,
                           version, 
                           expireTimeout,
                           idleTimeout,
                           leaseTimeout,
                           localReadTimeout,
                           server,
                           null,
                           false);
    
    messageAllGlobal(msg);
  }

  @Query
  public void globalCachePut(long id,
                             String to,
                             String from,
                             GlobalCachePut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId() + " global-put from=" + from + " " + msg);
    
    // Relaying happens before the data check, so this pod's triad peers learn of the entry even
    // when the value data is still missing here.
    CachePut updatePut = new CachePut(msg, false);
    
    getBamSender().messageAllTriadRemote(updatePut);

    if (msg.getValueHash() != null) {
      HashKey value = new HashKey(msg.getValueHash());
      
      CacheDataBacking backing = _cacheManager.getDataBacking();
      
      // When the value is not stored locally, a DataGet is sent back to the querying server
      // (from), naming this actor's address for the reply.
      if (! backing.isDataAvailable(value)) {
        DataGet requestMsg = new DataGet(getAddress(), value.getHash());
        
        getBroker().message(from, to, requestMsg);
      }
    }
    
    getBroker().queryResult(id, from, to, "ok");
  }

  private void messageAllGlobal(Serializable msg)
  {
    for (CloudCluster cluster : _cloudSystem.getClusterList()) {
      for (CloudPod pod : cluster.getPodList()) {
        // Skips this server's own pod and any pod with no servers, so each other non-empty pod
        // gets exactly one query, aimed at its first server.
        if (pod == _pod)
          continue;

        CloudServer []serverList = pod.getServerList();

        if (pod.getServerLength() == 0)
          continue;

        ClusterServer server
          = serverList[0].getData(ClusterServer.class);
       
        String address = "cluster-cache@" + server.getBamAdminName();
        
        getSender().query(address, msg, new GlobalQueryCallback(pod, msg));
      }
    }
  }
  
  /**
   * Tracks the query sent to one pod. On the first error it re-sends the payload to at most the
   * first three servers of that pod, using itself as the callback. The _isResend flag turns every
   * later error into a no-op, so retries do not cascade.
   */
  class GlobalQueryCallback implements QueryCallback {
    private CloudPod _pod;
    private boolean _isResend;
    
    GlobalQueryCallback(CloudPod pod, Serializable msg)
    {
      _pod = pod;
    }
    
    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
    }

    @Override
    public void onQueryError(String to,
                             String from,
                             Serializable payload,
                             BamError error)
    {
      if (_isResend)
        return;
      
      _isResend = true;
      
      CloudServer []cloudServers = _pod.getServerList();
      
      int serverLength = _pod.getServerLength();
      
      // The bound is the smaller of 3 and the pod size; with two servers the loop sends two
      // queries.
      for (int i = 0; i < 3 && i < serverLength; i++) {
        ClusterServer server
          = cloudServers[i].getData(ClusterServer.class);
        
        String address = "cluster-cache@" + server.getBamAdminName();
        
        getSender().query(address, payload, this);
      }
    }
  }
}
