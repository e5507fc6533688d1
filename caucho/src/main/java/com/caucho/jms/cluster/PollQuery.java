/*
 * Carries a poll request to a triad: the queue hash, a timeout, an auto-ack flag and an optional
 * selector. pollQuery treats timeouts up to 1000 as immediate and longer ones as deferred.
 */
package com.caucho.jms.cluster;

import com.caucho.jms.queue.QueueEntrySelector;
import com.caucho.util.Hex;

import java.io.Serializable;

//
// Polls for messages.
//
public class PollQuery implements Serializable
{
  private byte[] _queue;
  private long _timeout;
  private boolean _isAutoAck;
  private QueueEntrySelector _selector;

  protected PollQuery()
  {
  }

  public PollQuery(byte[] queue, long timeout, boolean isAutoAck,
                   QueueEntrySelector selector)
  {
    _queue = queue;
    _timeout = timeout;
    _isAutoAck = isAutoAck;
    _selector = selector;
  }

  public byte[] getQueue()
  {
    return _queue;
  }

  public long getTimeout()
  {
    return _timeout;
  }

  public boolean isAutoAck()
  {
    return _isAutoAck;
  }

  public QueueEntrySelector getSelector()
  {
    return _selector;
  }

  public String toString()
  {
    // Shows only the first four bytes of the queue hash as hex, followed by the ack mode.
    return (getClass().getSimpleName()
            + "[queue=" + Hex.toHex(_queue, 0, 4) + "," + (_isAutoAck ? "auto-ack" : "ack-required") + "]");
  }
}
