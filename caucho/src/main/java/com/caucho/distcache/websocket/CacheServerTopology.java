/*
 * Keeps a serializable snapshot of this server's cluster, with each pod and its server slots
 * reduced to address and port. The snapshot is built in the constructor and rebuilt when a pod is
 * added or removed, and when a server is added to or removed from a pod reported through onPodAdd.
 * After each rebuild every registered CacheServerTopologyListener gets onUpdate. Readers get the
 * latest snapshot through getCacheTopology.
 */
package com.caucho.distcache.websocket;

import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudPodListener;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudServerListener;
import com.caucho.cloud.topology.TriadServer;
import com.caucho.util.ConcurrentArrayList;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Handle registered cluster topology
 */
class CacheServerTopology
  implements CloudPodListener, CloudServerListener
{
  private final CloudCluster _selfCluster;
  
  private final AtomicReference<CacheTopology> _topologyRef 
    = new AtomicReference<CacheTopology>();
  
  /**
   * Listeners told after each rebuild; CacheServerListener adds itself here for each connection.
   */
  private final ConcurrentArrayList<CacheServerTopologyListener> _listeners
    = new ConcurrentArrayList<CacheServerTopologyListener>(
        CacheServerTopologyListener.class);
   
  CacheServerTopology()
  {
    _selfCluster = NetworkClusterSystem.getCurrentSelfServer().getCluster();
    
    _topologyRef.set(loadCacheTopology());
    
    _selfCluster.addPodListener(this);
  }
  
  public CacheTopology getCacheTopology()
  {
    return _topologyRef.get();
  }
  
  void addListener(CacheServerTopologyListener listener)
  {
    _listeners.add(listener);
  }
  
  void removeListener(CacheServerTopologyListener listener)
  {
    _listeners.remove(listener);
  }
  
  /**
   * Copies each pod's server slots by index. An empty slot becomes a server with a null address
   * and port 0, so positions stay aligned with the pod's slots.
   */
  private CacheTopology loadCacheTopology()
  {
    CloudPod []podList = _selfCluster.getPodList();
      
    CacheTopologyPod [] cachePods
      = new CacheTopologyPod[podList.length];
      
    for (int i = 0; i < cachePods.length; i++) {
      CloudPod pod = podList[i];
      
      CacheTopologyServer []cacheServers
        = new CacheTopologyServer[pod.getServerLength()];
      
      for (int j = 0; j < cacheServers.length; j++) {
        CloudServer server = pod.getServer(j);
        
        if (server != null) {
          cacheServers[j]
            = new CacheTopologyServer(server.getAddress(),
                                      server.getPort());
        }
        else {
          cacheServers[j]
            = new CacheTopologyServer(null, 0);
        }
      }
        
      cachePods[i] = new CacheTopologyPod(cacheServers);
    }
    
    return new CacheTopology(cachePods);
  }
  
  /**
   * Also listens to the new pod's servers, so later server changes in that pod rebuild the
   * snapshot too.
   */
  @Override
  public void onPodAdd(CloudPod pod)
  {
    pod.addServerListener(this);
    
    onUpdate();
  }
  
  @Override
  public void onPodRemove(CloudPod pod)
  {
    onUpdate();
  }
  
  @Override
  public void onTriadAdd(TriadServer server)
  {
  }
  
  @Override
  public void onTriadRemove(TriadServer server)
  {
  }
  
  @Override
  public void onServerAdd(CloudServer server)
  {
    onUpdate();
  }
  
  @Override
  public void onServerRemove(CloudServer server)
  {
    onUpdate();
  }
  
  @Override
  public void onServerStateChange(CloudServer server)
  {
  }
  
  /**
   * Replaces the snapshot before notifying, so a listener that reads getCacheTopology sees the new
   * one.
   */
  private void onUpdate()
  {
    _topologyRef.set(loadCacheTopology());
    
    for (CacheServerTopologyListener listener : _listeners) {
      listener.onUpdate();
    }
  }
}
