/*
 * Serializable request describing a receive from a queue: the queue's identifier bytes, a timeout,
 * an acknowledge flag and an optional entry selector. The constructors chain, each setting the
 * fields of the shorter form before adding its own, so fields not passed keep Java defaults: false
 * for the flag and null for the selector.
 */
package com.caucho.jms.cluster;

import com.caucho.jms.queue.QueueEntrySelector;

import java.io.Serializable;

/**
 * Query to a receiving tcp host
 */
public class TriadReceiveQuery implements Serializable
{
  private byte []_queue;

  private long _timeout;
  private boolean _ack;
  private QueueEntrySelector _queueEntrySelector;

  /**
   * No-argument constructor, kept protected, leaves every field at its default value.
   */
  protected TriadReceiveQuery()
  {
  }

  public TriadReceiveQuery(byte []queue, long timeout)
  {
    _queue = queue;
    _timeout = timeout;
  }

  public TriadReceiveQuery(byte []queue, long timeout, boolean isAck)
  {
    this(queue, timeout);

    _ack = isAck;
  }

  public TriadReceiveQuery(byte []queue, long timeout, boolean isAck, QueueEntrySelector queueEntrySelector)
  {
    this(queue, timeout, isAck);

    _queueEntrySelector = queueEntrySelector;
  }

  public long getTimeout()
  {
    return _timeout;
  }
  
  public byte[] getQueue()
  {
    return _queue;
  }

  public boolean isAck()
  {
    return _ack;
  }

  public QueueEntrySelector getQueueEntrySelector()
  {
    return _queueEntrySelector;
  }
}
