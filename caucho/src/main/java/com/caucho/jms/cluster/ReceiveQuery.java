/*
 * Reply to triadRequest, carrying an entry's id, lease expiry, priority, expiry time and message.
 * The no-arg form, with a null payload and id and zero numbers, is the reply when nothing was
 * received.
 */
package com.caucho.jms.cluster;

import java.io.Serializable;

public class ReceiveQuery implements Serializable
{
  private Serializable _payload;
  private int _priority;
  private long _leaseExpires;
  private String _msgId;
  private long _expiresTime;
  
  public ReceiveQuery()
  {
    
  }
  
  /**
   * The argument order differs from the field order: expirationTime is stored as _expiresTime, and
   * priority comes before it.
   */
  public ReceiveQuery(String msgId, long leaseExpires, int priority,
                      long expirationTime, Serializable payload)
  {
    _msgId = msgId;
    _leaseExpires = leaseExpires;
    _expiresTime = expirationTime;
    _priority = priority;
    _payload = payload;
  }

  public Serializable getPayload()
  {
    return _payload;
  }

  public int getPriority()
  {
    return _priority;
  }

  public long getLeaseExpires()
  {
    return _leaseExpires;
  }

  public String getMsgId()
  {
    return _msgId;
  }

  public long getExpiresTime()
  {
    return _expiresTime;
  }

  public String toString()
  {
    return getClass().getSimpleName()
      + "," + _payload + "]";
  }
}
