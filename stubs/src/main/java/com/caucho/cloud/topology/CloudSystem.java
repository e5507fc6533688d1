// Stand-in for the host server's topology root: the clusters as one server sees them, with that
// server marked as self.
package com.caucho.cloud.topology;

import java.util.ArrayList;

public class CloudSystem
{
  private final ArrayList<CloudCluster> _clusters = new ArrayList<CloudCluster>();

  private CloudServer _selfServer;

  public synchronized CloudCluster createCluster(String id)
  {
    CloudCluster cluster = new CloudCluster(this, id);

    _clusters.add(cluster);

    return cluster;
  }

  public synchronized CloudCluster []getClusterList()
  {
    return _clusters.toArray(new CloudCluster[_clusters.size()]);
  }

  public CloudServer getSelfServer()
  {
    return _selfServer;
  }

  public void setSelfServer(CloudServer selfServer)
  {
    _selfServer = selfServer;
  }

  public synchronized CloudCluster findCluster(String id)
  {
    for (CloudCluster cluster : _clusters) {
      if (cluster.getId().equals(id))
        return cluster;
    }

    return null;
  }
}
