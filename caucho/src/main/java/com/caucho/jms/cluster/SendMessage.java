/*
 * Serializable message to a queue identified by its hash, with an id, payload, priority and
 * timeout. TopicMessage extends it, and processTriadTopicMessage fills the timeout with a relative
 * duration that the local sendLocal later adds to the current time.
 */
package com.caucho.jms.cluster;

import com.caucho.util.Hex;

import java.io.Serializable;

public class SendMessage implements Serializable
{
  private String _messageId;
  private byte []_queue;
  private int _priority;
  private long _timeout;
  private Serializable _payload;

  protected SendMessage()
  {
  }

  /**
   * Leaves priority and timeout at 0.
   */
  public SendMessage(String messageId, byte []queue, Serializable payload)
  {
    _messageId = messageId;
    _queue = queue;

    _payload = payload;
  }

  public SendMessage(String messageId, byte []queue, Serializable payload,
                     int priority, long timeout)
  {
    _messageId = messageId;
    _queue = queue;
    _priority = priority;
    _timeout = timeout;

    _payload = payload;
  }

  public String getMessageId()
  {
    return _messageId;
  }

  public byte []getQueue()
  {
    return _queue;
  }

  public int getPriority()
  {
    return _priority;
  }
  
  public long getTimeout()
  {
    return _timeout;
  }

  public Serializable getPayload()
  {
    return _payload;
  }

  public String toString()
  {
    // Only the first four bytes of the queue hash appear, as hex.
    return (getClass().getSimpleName()
            + "[id=" + _messageId
            + ",queue=" + Hex.toHex(_queue, 0, 4)
            + "," + _payload
            + "]");
  }
}
