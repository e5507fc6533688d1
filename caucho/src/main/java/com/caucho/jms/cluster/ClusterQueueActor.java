package com.caucho.jms.cluster;

import com.caucho.bam.Message;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.bam.BamTriadSender;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.util.HashKey;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The message actor of a server: sends queue and topic traffic to the triad that owns it and
 * hands the topic messages the triad routes here to this server's topics.
 */
public class ClusterQueueActor extends AbstractCloudActor
{
  private static final Logger log
    = Logger.getLogger(ClusterQueueActor.class.getName());

  /**
   * createMessageSender addresses this same name on the triad servers, so remote senders reach
   * this actor there.
   */
  private static final String UID = "message";

  private MessageSystem _messageSystem;

  public ClusterQueueActor(CloudServer selfServer)
  {
    super(UID, selfServer.getPod());
  }

  public void start()
  {
    // topicMessage dereferences _messageSystem, so start() must run before any topic message
    // arrives.
    _messageSystem = MessageSystem.getCurrent();
  }

  public void stop()
  {
    // Removes this actor's mailbox from the broker, so no further messages reach it.
    getBroker().removeMailbox(getBroker().getMailbox(getAddress()));
  }

  /**
   * A sender to the triad of the pod that owns the queue hash.
   */
  public ClusterQueueSender createMessageSender(CloudPod pod, byte []queueHash)
  {
    return new ClusterQueueSender(new BamTriadSender(getSender(), pod, UID), queueHash);
  }

  @Message
  public void topicMessage(String to, String from, TopicMessage msg)
  {
    if (log.isLoggable(Level.FINE))
      log.fine(this + " topic message " + msg + " from=" + from);

    _messageSystem.onTopicMessage(HashKey.create(msg.getQueue()), msg.getMessageId(),
                                  msg.getPayload(), msg.getPriority(), msg.getTimeout(),
                                  msg.getPublisherId());
  }
}
