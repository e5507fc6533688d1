/*
 * Handles global data updates under the "global-cache-data" name. For a GlobalDataPut query, it
 * streams the named value from the local store to every remote triad server of its pod and answers
 * "ok". The constructor picks the first pod of this server's cluster as the global owner pod and
 * builds a triad sender for it. A cluster with no pods leaves both of these null.
 */
package com.caucho.server.distcache;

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

public class CacheDataGlobalActor extends AbstractCloudActor
{
  private static final Logger log
    = Logger.getLogger(CacheDataGlobalActor.class.getName());

  private CloudServer _self;
  
  private CloudPod _globalOwnerPod;
  private CacheDataManager _service;
  private BamTriadSender _globalTriadSender;

  CacheDataGlobalActor(CloudServer selfServer, CacheDataManager service)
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
      _globalTriadSender
        = new BamTriadSender(getSender(), _globalOwnerPod, "cluster-cache");
    }
  }
  
  @Query
  public void globalUpdateData(long id, String to, String from,
                               GlobalDataPut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " global-update-data from=" + from + " " + msg);

    HashKey valueHash = new HashKey(msg.getValue());

    DataStreamSource dataSource = _service.createDataSource(valueHash);

    // A value this server does not hold is not forwarded, and the query gets no "ok".
    if (dataSource == null) {
      getBroker().queryResult(id, from, to, null);
      return;
    }

    StreamSource source = new StreamSource(dataSource);
    
    DataPut dataMsg = new DataPut(msg.getValue(), source);
    
    // These are one-way messages, so the "ok" below does not wait for the triad servers to store
    // the data.
    getBamSender().messageAllTriadRemote(dataMsg);

    getBroker().queryResult(id, from, to, "ok");
  }
}
