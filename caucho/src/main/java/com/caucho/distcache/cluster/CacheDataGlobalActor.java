/*
 * Answers global data-update queries from other pods by pushing locally stored value data to the
 * other triad servers of this pod. The constructor picks the cluster's first pod as the global
 * owner pod and builds a triad sender for it only when such a pod exists. The query handler reads
 * data through the shared CacheDataManager, forwards it, and replies to the caller.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.Query;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.bam.BamTriadSender;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cluster cache actor.
 */
public class CacheDataGlobalActor extends AbstractCloudActor
{
  private static final Logger log
    = Logger.getLogger(CacheDataGlobalActor.class.getName());
  
  private CloudServer _self;
  
  private CloudPod _globalOwnerPod;
  
  private CacheDataManager _service;
  
  private BamTriadSender _globalTriadSender;

  CacheDataGlobalActor(CloudServer selfServer,
                       CacheDataManager service)
  {
    super("global-cache-data", selfServer.getPod());
    
    _self = selfServer;
    _service = service;
    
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

  @Query
  public void globalUpdateData(long id,
                               String to,
                               String from, 
                               GlobalDataPut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " global-update-data from=" + from + " " +  msg);

    // The message carries the value's hash bytes, which serve as the key for finding the stored
    // data.
    HashKey valueHash = new HashKey(msg.getValue());

    DataStreamSource dataSource = _service.createDataSource(valueHash);

    // A value this server does not hold is not forwarded, and the query gets no "ok".
    if (dataSource == null) {
      getBroker().queryResult(id, from, to, null);
      return;
    }

    StreamSource source = new StreamSource(dataSource);
      
    DataPut dataMsg = new DataPut(msg.getValue(), source);

    // The data is sent to the remote triad members before the "ok" reply, so the forward has
    // already been issued by the time the caller sees "ok".
    getBamSender().messageAllTriadRemote(dataMsg);
    
    getBroker().queryResult(id, from, to, "ok");
  }
}
