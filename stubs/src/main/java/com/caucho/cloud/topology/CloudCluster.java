// Stand-in for the host server's cluster: an id and its pods.
package com.caucho.cloud.topology;

import java.util.ArrayList;

public class CloudCluster
{
  private final CloudSystem _system;
  private final String _id;
  private final ArrayList<CloudPod> _pods = new ArrayList<CloudPod>();
  private final ArrayList<CloudPodListener> _podListeners = new ArrayList<CloudPodListener>();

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

  public CloudPod createPod()
  {
    CloudPod pod;
    ArrayList<CloudPodListener> listeners;

    synchronized (this) {
      pod = new CloudPod(this, _pods.size());

      _pods.add(pod);
      listeners = new ArrayList<CloudPodListener>(_podListeners);
    }

    for (CloudPodListener listener : listeners) {
      listener.onPodAdd(pod);
    }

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

  /**
   * Adds the listener and tells it of the pods already in the cluster.
   */
  public void addPodListener(CloudPodListener listener)
  {
    synchronized (this) {
      _podListeners.add(listener);
    }

    for (CloudPod pod : getPodList()) {
      listener.onPodAdd(pod);
    }
  }
}
