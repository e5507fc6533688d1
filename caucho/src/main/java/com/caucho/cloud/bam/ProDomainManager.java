/*
 * Resolves a BAM address to a Mailbox. It first strips any user part before '@' and any resource
 * after '/', then checks _domainMap. Failing that, it parses names of the form
 * index.cluster.admin.resin to find a remote server in the cloud system. For each such remote
 * ClusterServer it lazily builds one DualSizeMailbox over two HmuxQueue instances and caches it in
 * _serverMap, so later lookups of the same server reuse that mailbox. close() closes every mailbox
 * cached in _serverMap.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.broker.Broker;
import com.caucho.bam.mailbox.DualSizeMailbox;
import com.caucho.bam.mailbox.Mailbox;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.hemp.broker.DomainManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProDomainManager extends DomainManager
{
  private CloudServer _selfServer;
  private Broker _broker;

  private Map<String, Mailbox> _domainMap
    = new Hashtable<String,Mailbox>();
  
  /**
   * Keyed by the remote server, so each server gets one outgoing dual mailbox however many address
   * spellings reach it.
   */
  private ConcurrentHashMap<ClusterServer,Mailbox> _serverMap
    = new ConcurrentHashMap<ClusterServer,Mailbox>();
  
  public ProDomainManager(CloudServer selfServer,
                          Broker broker)
  {
    _selfServer = selfServer;
    _broker = broker;
  }
  
  private Broker getBamBroker()
  {
    return _broker;
  }
  
  @Override
  public Mailbox findDomain(String name)
  {
    // remove leading jid/username
    int atIndex = name.indexOf('@');
    int slashIndex = name.indexOf('/');
    
    if (atIndex >= 0 && slashIndex >= 0)
      name = name.substring(atIndex + 1, slashIndex);
    else if (atIndex >= 0)
      name = name.substring(atIndex + 1);
    else if (slashIndex >= 0)
      name = name.substring(0, slashIndex);
    
    Mailbox mailbox = _domainMap.get(name);
    
    if (mailbox != null)
      return mailbox;
    
    // cluster names must match <index>.<cluster>.admin.resin
    int clusterIndex = name.indexOf('.');
    int domainSuffix = name.indexOf('.', clusterIndex + 1);
    
    // if no cluster, return null
    if (clusterIndex < 0 || domainSuffix < 0 || clusterIndex == domainSuffix)
      return null;
    
    String index = name.substring(0, clusterIndex);
    String clusterName = name.substring(clusterIndex + 1, domainSuffix);
    String domain = name.substring(domainSuffix + 1);
    
    // only .admin.resin allowed, return null for other domains
    if (! "admin.resin".equals(domain))
      return null;
    
    CloudServer cloudServer = findClusterServer(clusterName, index);
    
    if (cloudServer == null)
      return null;
    
    ClusterServer clusterServer
      = cloudServer.getData(ClusterServer.class);
    
    // The local server never gets a mailbox here, so an address naming this server resolves to
    // null.
    if (clusterServer == null || cloudServer.isSelf())
      return null;
    
    mailbox = _serverMap.get(clusterServer);

    if (mailbox == null) {
      // The queue id joins this server's id and the target's id, so self A and target B give
      // "hmtp-A-to-B".
      StringBuilder sb = new StringBuilder();
      sb.append("hmtp-");
      sb.append(_selfServer.getIdWithinCluster());
      sb.append("-to-");
      sb.append(clusterServer.getServerClusterId());

      String id = sb.toString();
      
      Mailbox queueHigh = new HmuxQueue(id, getBamBroker(), clusterServer);
      Mailbox queueLow = new HmuxQueue(id, getBamBroker(), clusterServer);
      
      // Both queues share one id and target; the combined mailbox takes its address from the high
      // queue.
      DualSizeMailbox dualQueue
        = new DualSizeMailbox(queueHigh.getAddress(), getBamBroker(), queueHigh, queueLow);
      cloudServer.putDataIfAbsent(dualQueue);
      
      // Construction is unlocked, so two threads may each build a mailbox; putIfAbsent keeps only
      // the first one in the map.
      _serverMap.putIfAbsent(clusterServer, dualQueue);
    }
    
    // Reads back from the map rather than returning dualQueue, so every caller sees the same
    // instance.
    return _serverMap.get(clusterServer);
  }
  
  private CloudServer findClusterServer(String clusterName, String index)
  {
    CloudCluster cluster = findCluster(clusterName);

    if (cluster != null) {
      return cluster.findServerByUniqueClusterId(index);
    }
    else
      return null;
  }
  
  /**
   * Cluster ids are normalised before comparison: an empty id becomes "default", and dots become
   * underscores because dots separate the parts of the address. So id "a.b" matches the cluster
   * name "a_b". A null system yields null.
   */
  private CloudCluster findCluster(String clusterName)
  {
    CloudSystem cloudSystem = _selfServer.getSystem();

    if (cloudSystem == null)
      return null;
    
    for (CloudCluster cluster : cloudSystem.getClusterList()) {
      String clusterId = cluster.getId();

      if ("".equals(clusterId))
        clusterId = "default";

      clusterId = clusterId.replace('.', '_');

      if (clusterName.equals(clusterId))
        return cluster;
    }

    return null;
  }
  
  public void close()
  {
    // Iterates over a snapshot of the values; entries are not removed from the map.
    ArrayList<Mailbox> mailboxList = new ArrayList<Mailbox>(_serverMap.values());
    
    for (Mailbox mailbox : mailboxList)
      mailbox.close();
  }
}
