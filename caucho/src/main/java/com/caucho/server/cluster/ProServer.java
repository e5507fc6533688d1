// Stand-in for the host server's clustered servlet server: the server of a pod, beside the
// program for the reason ServletService gives.
package com.caucho.server.cluster;

import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.server.resin.Resin;

public class ProServer extends ServletService
{
  public ProServer(Resin resin)
  {
    super(resin);
  }

  /**
   * The pod of the server's self server.
   */
  public CloudPod getPod()
  {
    // Resolved through the NetworkClusterSystem on every call; the pod is not cached here.
    return getResin().getResinSystem().getService(NetworkClusterSystem.class)
      .getSelfServer().getPod();
  }

  @Override
  public String toString()
  {
    // Gives the simple class name and the resin system id, as "ProServer[id]".
    return getClass().getSimpleName() + "[" + getResin().getResinSystem().getId() + "]";
  }
}
