package com.caucho.cloud.bam;

import com.caucho.bam.actor.ActorSender;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;

/**
 * Sends queries from one sender to the actor uid on the triad of a pod.
 */
public class BamTriadSender
{
  private final ActorSender _sender;
  private final CloudPod _pod;
  private final String _uid;
  private final BamTriadDispatcher _dispatcher;

  public BamTriadSender(ActorSender sender, CloudPod pod, String uid)
  {
    _sender = sender;
    _pod = pod;
    _uid = uid;
    // There is one dispatcher for the sender's life, and it reads the pod's triad anew on each
    // query.
    _dispatcher = BamTriadDispatcher.create(pod);
  }

  public String getAddress()
  {
    return _sender.getAddress();
  }

  public CloudPod getPod()
  {
    return _pod;
  }

  public boolean isPrimarySelf(TriadOwner owner)
  {
    CloudServer primary = _pod.getTriadServerDispatcher().primary(owner);

    // This is false when the owner has no primary.
    return primary != null && primary.isSelf();
  }

  /**
   * Asks the owner's servers that are up, primary first, until one has a result.
   */
  public void queryTriadFirstActive(TriadOwner owner, Serializable payload,
                                    QueryCallback cb)
  {
    // ANY means the self server may be asked as well.
    new TriadFirstQuery(_uid, owner, _dispatcher, _sender, payload, cb,
                        BamTriadDispatcher.RemoteEnum.ANY);
  }

  /**
   * Sends a message to the owner's primary server.
   */
  public void messageTriadPrimary(TriadOwner owner, Serializable payload)
  {
    // The message is sent with no heartbeat check on the primary.
    _sender.message(_uid + "@" + _dispatcher.getPrimaryAddress(owner), payload);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _uid + "," + _pod + "]";
  }
}
