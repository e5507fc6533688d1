/*
 * Topic message that adds no state of its own, passing id, queue bytes, payload, priority, timeout
 * and publisher id straight to TopicMessage.
 */
package com.caucho.jms.cluster;

import java.io.Serializable;

/**
 * Topic message sent through the triad.
 */
@SuppressWarnings("serial")
public class TriadTopicMessage extends TopicMessage
{
  public TriadTopicMessage(String msgId,
                           byte []queue,
			   Serializable payload,
			   int priority,
			   long timeout,
			   String publisherId)
  {
    super(msgId, queue, payload, priority, timeout, publisherId);
  }
}
