/*
 * Spreads cache entry metadata across pods, also under the "cluster-cache" name. A local put
 * pushes value data through CacheDataManager, then sends a GlobalCachePut query to the first
 * server of every other pod in the system. On a query error, GlobalQueryCallback resends once to
 * up to three servers of that pod. A receiving server forwards the update as a plain CachePut to
 * every remote triad server in its own pod and answers "ok". When its backing lacks the value, it
 * also asks the sender for the data with a DataGet. The constructor picks the first pod of this
 * cluster as the global owner pod, as CacheDataGlobalActor does.
 */
package com.caucho.server.distcache;

import com.caucho.bam.ActorError;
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

public class CacheMnodeGlobalActor extends AbstractCloudActor
{
  private static final Logger log
    = Logger.getLogger(CacheMnodeGlobalActor.class.getName());

  private CloudServer _self;
  private CloudSystem _cloudSystem;
  private CloudPod _pod;
  private CloudPod _globalOwnerPod;
  private BamTriadSender _globalTriadSender;
  private ClusterCacheManager _cacheManager;
  private CacheDataManager _dataManager;

  CacheMnodeGlobalActor(CloudServer selfServer, 
                        ClusterCacheManager cacheManager,
                        CacheDataManager dataManager,
                        CacheClusterBackingImpl cacheBacking)  
  {
    super("cluster-cache", selfServer.getPod());

    _self = selfServer;
    _cacheManager = cacheManager;
    _dataManager = dataManager;
    
    _pod = selfServer.getPod();
    _cloudSystem = _pod.getSystem();
    
    CloudCluster ownerCluster = _self.getCluster();
    
    _globalOwnerPod = null;
    
    if (ownerCluster.getPodList().length > 0) {
      _globalOwnerPod = ownerCluster.getPodList()[0];
    }
    
    if (_globalOwnerPod != null) {
      _globalTriadSender 
        = new BamTriadSender(getSender(), _globalOwnerPod, "cluster-cache");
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
  public void globalCachePut(long id, String to, String from, 
                             GlobalCachePut msg)
  {
    if (log.isLoggable(Level.FINER)) {
      log.finer(dbgId() + " global-put from=" + from + " " + msg);
    }
    
    // Forwards a plain CachePut built from the global message, not the GlobalCachePut itself.
    CachePut updatePut = new CachePut(msg, false);
    
    getBamSender().messageAllTriadRemote(updatePut);

    
    // Puts without a value hash need no data fetch.
    if (msg.getValueHash() != null) {
      HashKey value = new HashKey(msg.getValueHash());
    
      CacheDataBacking backing = _cacheManager.getDataBacking();
    
      // request the value data from the sender if it is missing locally
      if (! backing.isDataAvailable(value)) {
        DataGet requestMsg = new DataGet(getJid(), value.getHash());

        // A one-way message back to the querying actor, with from and to swapped; the "ok" below
        // does not wait for the data.
        getBroker().message(from, to, requestMsg);
      }
    }
    
    getBroker().queryResult(id, from, to, "ok");
  }
  
  /**
   * Skips this server's own pod and any empty pod, and addresses the first server of each other
   * pod by its BAM admin name. For example, with pods A, B and C and this server in B, only the
   * first servers of A and C are queried.
   */
  private void messageAllGlobal(Serializable msg)
  {    
    for (CloudCluster cluster : _cloudSystem.getClusterList()) {
      for (CloudPod pod : cluster.getPodList()) {
        if (pod == _pod) {
          continue;
        }
        
        CloudServer []serverList = pod.getServerList();
        
        if (pod.getServerLength() == 0)
          continue;
        
        ClusterServer server 
          = serverList[0].getData(ClusterServer.class);
        
        String jid = "cluster-cache@" + server.getBamAdminName();
        
        getSender().query(jid, msg, new GlobalQueryCallback(pod, msg));
      }
    }
  }
  
  /**
   * Each put creates one callback per pod. Its resend flag limits the fallback to one round, and
   * the resent queries reuse this callback, so errors from them stop at the flag.
   */
  class GlobalQueryCallback implements QueryCallback
  {
    private CloudPod _pod;
    private boolean _isResend;

    GlobalQueryCallback(CloudPod pod, Serializable msg)
    {
      _pod = pod;
    }
    
    /**
     * Successful results need no action.
     */
    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
    }

    @Override
    public void onQueryError(String to, String from, 
                             Serializable payload, ActorError error)
    {
      if (_isResend)
        return;
      
      _isResend = true;
      
      CloudServer []cloudServers = _pod.getServerList();
      int serverLength = _pod.getServerLength();

      // Queries the first three servers of the pod, or all of them if the pod is smaller; a
      // two-server pod gets two queries. The first server, which already failed, is included
      // again.
      for (int i = 0; i < 3 && i < serverLength; i++) {
        ClusterServer server
          = cloudServers[i].getData(ClusterServer.class);

        String jid = "cluster-cache@" + server.getBamAdminName();

        getSender().query(jid, payload, this);
      }
    }
  }
}
