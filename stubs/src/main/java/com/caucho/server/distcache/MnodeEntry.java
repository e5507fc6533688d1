// Stand-in for the host server's stored cache entry: the value's version and hash, the id of its
// data in the server's data store (0 for none), its lease and its last access.
package com.caucho.server.distcache;

import com.caucho.util.CurrentTime;

public class MnodeEntry extends MnodeValue
{
  private static final long LEASE_TIMEOUT = 5 * 60 * 1000L;

  private final long _valueDataId;

  private int _leaseOwner = -1;
  private long _leaseExpireTime;

  private long _lastAccessedTime;
  private long _accessedExpireTimeout = Long.MAX_VALUE;

  MnodeEntry(MnodeValue value, long valueDataId)
  {
    super(value.getValueHash(), value.getValueLength(), value.getVersion(), value);

    _valueDataId = valueDataId;
    _lastAccessedTime = CurrentTime.getCurrentTime();
  }

  public long getValueDataId()
  {
    return _valueDataId;
  }

  public synchronized int getLeaseOwner()
  {
    return _leaseOwner;
  }

  public synchronized boolean isLeaseExpired(long now)
  {
    return _leaseOwner < 0 || _leaseExpireTime <= now;
  }

  public synchronized void setLeaseOwner(int leaseOwner, long now)
  {
    _leaseOwner = leaseOwner;
    _leaseExpireTime = now + LEASE_TIMEOUT;
  }

  synchronized void clearLease()
  {
    _leaseOwner = -1;
  }

  public synchronized long getLastAccessedTime()
  {
    return _lastAccessedTime;
  }

  public synchronized long getAccessedExpireTimeout()
  {
    return _accessedExpireTimeout;
  }

  synchronized void setAccess(long accessTimeout, long accessTime)
  {
    _accessedExpireTimeout = accessTimeout;
    _lastAccessedTime = accessTime;
  }

  /**
   * The update that sends this entry to another server.
   */
  public MnodeUpdate getRemoteUpdate()
  {
    return new MnodeUpdate(this, getLeaseOwner(), getLastAccessedTime());
  }
}
