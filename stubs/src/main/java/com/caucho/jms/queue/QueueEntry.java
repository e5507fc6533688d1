// Stand-in for the host server's queue entry: a message id, its payload and its times.
package com.caucho.jms.queue;

public class QueueEntry<E>
{
  private final String _msgId;
  private final long _leaseExpires;
  private final int _priority;
  private final long _expiresTime;

  private E _payload;

  public QueueEntry(String msgId, long leaseExpires, int priority, long expiresTime)
  {
    _msgId = msgId;
    _leaseExpires = leaseExpires;
    _priority = priority;
    _expiresTime = expiresTime;
  }

  public String getMsgId()
  {
    return _msgId;
  }

  public long getLeaseExpires()
  {
    return _leaseExpires;
  }

  public int getPriority()
  {
    return _priority;
  }

  public long getExpiresTime()
  {
    return _expiresTime;
  }

  public E getPayload()
  {
    return _payload;
  }

  public void setPayload(E payload)
  {
    _payload = payload;
  }
}
