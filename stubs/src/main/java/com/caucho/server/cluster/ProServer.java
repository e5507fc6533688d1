// Stand-in for the host server's clustered servlet server: the server of a pod.
package com.caucho.server.cluster;

import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;

public class ProServer extends ServletService
{
  private final CloudServer _selfServer;

  public ProServer(CloudServer selfServer)
  {
    _selfServer = selfServer;
  }

  public CloudPod getPod()
  {
    return _selfServer.getPod();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _selfServer.getId() + "]";
  }
}
