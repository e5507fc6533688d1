/*
 * Variant of PodAllRouter whose per-server references send directly to a remote server, addressed
 * by pod and server index, rather than using the manager's actor refs.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.actor.ActorSender;
import com.caucho.bam.actor.BamActorRef;
import com.caucho.bam.manager.BamManager;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudPod;

/**
 * An ActorService that will send packets to all remote servers in a pod.
 */
public class PodAllRemoteRouter extends PodAllRouter
{
  public PodAllRemoteRouter(ActorSender sender,
                            String uid,
                            CloudPod pod,
                            BamManager manager)
  {
    super(sender, uid, pod, manager);
  }

  @Override
  protected BamActorRef createActor(String uid, ClusterServer server)
  {
    // The address is the router uid, '@', then the server's BAM admin name, the same form the base
    // class builds.
    String to = getUid() + '@' + server.getBamAdminName();
    
    return new CloudServerRemoteActorRef(to, 
                                         getBamManager().getBroker(),
                                         server.getCloudPod(),
                                         server.getIndex());
  }
}
