/*
 * Gives an actor of the current server its address, uid followed by "@" and the self server's bam
 * admin name, and registers it with the current broker as soon as it is built. The pod is only
 * held for subclasses and callers.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.actor.AbstractActor;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.mailbox.MultiworkerMailbox;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudPod;

/**
 * An actor of the current server, registered with its broker at uid@<self bam admin name>.
 */
public class AbstractCloudActor extends AbstractActor
{
  private final CloudPod _pod;

  public AbstractCloudActor(String uid, CloudPod pod)
  {
    _pod = pod;

    Broker broker = BamSystem.getCurrent().getBroker();

    String address = (uid + "@"
                      + ClusterServer.getBamAdminName(NetworkClusterSystem.getCurrentSelfServer()));

    setAddress(address);
    setBroker(broker);

    // Address and broker are set first, so the actor is complete before the broker can hand it a
    // packet through this mailbox.
    broker.addMailbox(new MultiworkerMailbox(address, this, broker, 1));
  }

  public CloudPod getPod()
  {
    return _pod;
  }
}
