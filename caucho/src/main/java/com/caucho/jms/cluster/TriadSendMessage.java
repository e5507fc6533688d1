/*
 * Serializable message carrying an id, a queue identifier as bytes and a payload; it adds no state
 * and passes every argument to SendMessage, with priority and timeout when given.
 */
package com.caucho.jms.cluster;

import java.io.Serializable;

/**
 * Message to a receiving tcp host.
 */
@SuppressWarnings("serial")
public class TriadSendMessage extends SendMessage
{
  protected TriadSendMessage()
  {
  }

  public TriadSendMessage(String msgId, byte []queue, Serializable payload)
  {
    super(msgId, queue, payload);
  }

  public TriadSendMessage(String msgId, byte []queue,
                   Serializable payload,
                    int priority, long timeout)
  {
    super(msgId, queue, payload, priority, timeout);
  }
}
