// Stand-in for the host server's cache update: a value's hash, length and version with the
// server asking for its lease.
package com.caucho.server.distcache;

public class MnodeUpdate extends MnodeValue
{
  private final int _leaseOwner;

  public MnodeUpdate(long valueHash, long valueLength, long version)
  {
    this(valueHash, valueLength, version, null);
  }

  public MnodeUpdate(long valueHash, long valueLength, long version, MnodeValue oldValue)
  {
    super(valueHash, valueLength, version, oldValue);

    _leaseOwner = (oldValue instanceof MnodeUpdate
                   ? ((MnodeUpdate) oldValue).getLeaseOwner() : -1);
  }

  public MnodeUpdate(MnodeValue value, int leaseOwner, long now)
  {
    super(value.getValueHash(), value.getValueLength(), value.getVersion(), value);

    _leaseOwner = leaseOwner;
  }

  public int getLeaseOwner()
  {
    return _leaseOwner;
  }
}
