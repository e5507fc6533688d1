// Stand-in for the host server's cache entry value: the hash, length and version of a value.
package com.caucho.server.distcache;

import java.io.Serializable;

public class MnodeValue implements Serializable
{
  private final long _valueHash;
  private final long _valueLength;
  private final long _version;
  private final long _flags;

  public MnodeValue(long valueHash, long valueLength, long version)
  {
    this(valueHash, valueLength, version, null);
  }

  /**
   * Takes the flags of the old value.
   */
  public MnodeValue(long valueHash, long valueLength, long version, MnodeValue oldValue)
  {
    _valueHash = valueHash;
    _valueLength = valueLength;
    _version = version;
    _flags = oldValue != null ? oldValue.getFlags() : 0;
  }

  /**
   * The hash of the value's bytes; 0 for no value.
   */
  public long getValueHash()
  {
    return _valueHash;
  }

  public long getValueLength()
  {
    return _valueLength;
  }

  public long getVersion()
  {
    return _version;
  }

  public long getFlags()
  {
    return _flags;
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName() + "[" + Long.toHexString(_valueHash)
            + ",version=" + _version + "]");
  }
}
