// Stand-in for the host server's cluster: an id and its pods.
package com.caucho.cloud.topology;

import java.util.ArrayList;

public class CloudCluster
{
  private final CloudSystem _system;
  private final String _id;
  private final ArrayList<CloudPod> _pods = new ArrayList<CloudPod>();

  CloudCluster(CloudSystem system, String id)
  {
    _system = system;
    _id = id;
  }

  public CloudSystem getSystem()
  {
    return _system;
  }

  public String getId()
  {
    return _id;
  }

  public synchronized CloudPod createPod()
  {
    CloudPod pod = new CloudPod(this, _pods.size());

    _pods.add(pod);

    return pod;
  }

  public synchronized CloudPod []getPodList()
  {
    return _pods.toArray(new CloudPod[_pods.size()]);
  }

  /**
   * Finds the server whose id within the cluster (see CloudServer.getIdWithinCluster) is the id.
   */
  public CloudServer findServerByUniqueClusterId(String id)
  {
    for (CloudPod pod : getPodList()) {
      for (CloudServer server : pod.getServerList()) {
        if (server.getIdWithinCluster().equals(id))
          return server;
      }
    }

    return null;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _id + "]";
  }
}
