/*
 * A SendMessage plus the publisher id; processTriadTopicMessage builds one per incoming topic
 * message and sends that same instance to every remote consumer.
 */
package com.caucho.jms.cluster;

import java.io.Serializable;

public class TopicMessage extends SendMessage
{
  private String _publisherId;

  protected TopicMessage()
  {
  }

  public TopicMessage(String msgId, byte []queue, Serializable payload,
                      int priority, long timeout, String publisherId)
  {
    super(msgId, queue, payload, priority, timeout);

    _publisherId = publisherId;
  }

  public String getPublisherId()
  {
    return _publisherId;
  }
}
