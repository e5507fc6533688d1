/*
 * Refers to the actor at the given address on the pod server at a fixed index. It counts as active
 * only while that server exists, is not this server, and has an active heartbeat.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.actor.BamActorRef;
import com.caucho.bam.broker.Broker;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;

/**
 * An actor on another server of a pod, reachable while that server is up.
 */
public class CloudServerRemoteActorRef extends BamActorRef
{
  private final CloudPod _pod;
  private final int _index;

  public CloudServerRemoteActorRef(String address, Broker broker, CloudPod pod, int index)
  {
    super(address);

    _pod = pod;
    _index = index;
  }

  @Override
  public boolean isActive()
  {
    // The server is looked up by index on every check, so it follows changes in the pod.
    CloudServer server = _pod.getServer(_index);

    // An actor on this server is never active through this reference.
    if (server == null || server.isSelf())
      return false;

    ClusterServer clusterServer = server.getData(ClusterServer.class);

    return clusterServer != null && clusterServer.isHeartbeatActive();
  }
}
