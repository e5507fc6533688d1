/*
 * Operations on a queue reached remotely: sending with an id, priority and timeout, receiving with
 * or without a selector, and announcing readiness with a lease timeout.
 */
package com.caucho.jms.cluster;

import com.caucho.jms.queue.QueueEntrySelector;

import java.io.Serializable;

public interface RemoteQueueAPI<E extends Serializable>
{

  public void generateMessageID(StringBuilder msgId);

  public void send(String msgId, 
                   E payload, 
                   int priority,
                   long timeout);

  public E receive(long timeout, boolean isAutoAck);
  public E receive(long timeout, 
                   boolean isAutoAck, 
                   QueueEntrySelector selector);


  public void readyToReceive(long leaseTimeout, boolean isAutoAck);
}
