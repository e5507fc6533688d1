// Stand-in for the host server's pod of cluster servers. It lives beside the program because it
// hands out the program's ClusterServer, which the stand-ins in stubs/ cannot name.
package com.caucho.server.cluster;

import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;

public class ClusterPod
{
  private final CloudPod _cloudPod;

  public ClusterPod(CloudPod cloudPod)
  {
    _cloudPod = cloudPod;
  }

  /**
   * The cluster servers of the pod in index order; null where the network system has not yet
   * attached one.
   */
  public ClusterServer []getServerList()
  {
    CloudServer []cloudServers = _cloudPod.getServerList();
    // Same length as the pod's list, so index i names the same server in both arrays.
    ClusterServer []servers = new ClusterServer[cloudServers.length];

    for (int i = 0; i < servers.length; i++) {
      servers[i] = cloudServers[i].getData(ClusterServer.class);
    }

    return servers;
  }

  /**
   * Adds the dynamic server that the triad registered at the index.
   */
  public ClusterServer setActiveDynamicServer(String id, String address, int port, int index)
  {
    CloudServer server = _cloudPod.getServer(index);

    // The server at the index is reused only when its id matches; an empty slot or a different id
    // makes a new server from the given address and port.
    if (server == null || ! id.equals(server.getId()))
      server = _cloudPod.createServer(id, address, port, false);

    return server.getData(ClusterServer.class);
  }
}
