/*
 * Serializable message holding one cache entry's key and value hashes with its flags, version,
 * timeouts, server index and access time. Fields are final and set in the public constructor.
 */
package com.caucho.server.distcache;

import com.caucho.util.Hex;

import java.io.Serializable;

/**
 * Cache update request
 */
public class CachePutMap implements Serializable
{
  private final byte []_key;
  private final byte []_value;
  private final int _flags;
  private final long _version;
  private final long _expireTimeout;
  private final long _idleTimeout;
  private final long _leaseTimeout;
  private final long _localReadTimeout;
  /**
   * Server index stored with the entry; returned by getServer.
   */
  private final int _server;
  /**
   * Stored at construction; toString does not print it.
   */
  private final long _accessTime;

  /**
   * Sets null hashes and zero for every number, including server and access time.
   */
  private CachePutMap()
  {
    _key = null;
    _value = null;
    _flags = 0;
    _version = 0;
    _expireTimeout = 0;
    _idleTimeout = 0;
    _leaseTimeout = 0;
    _localReadTimeout = 0;
    _server = 0;
    _accessTime = 0;
  }
  
  public CachePutMap(byte []key,
                     byte []value,
                     int flags,
                     long version,
                     long expireTimeout,
                     long idleTimeout,
                     long leaseTimeout,
                     long localReadTimeout,
                     int server,
                     long accessTime)
  {
    _key = key;
    _value = value;
    _flags = flags;
    _version = version;
    _expireTimeout = expireTimeout;
    _idleTimeout = idleTimeout;
    _localReadTimeout = localReadTimeout;
    _leaseTimeout = leaseTimeout;
    _server = server;
    _accessTime = accessTime;
  }
  
  public byte []getKey()
  {
    return _key;
  }
  
  public byte []getValue()
  {
    return _value;
  }

  public int getFlags()
  {
    return _flags;
  }

  public long getVersion()
  {
    return _version;
  }

  public long getExpireTimeout()
  {
    return _expireTimeout;
  }

  public long getIdleTimeout()
  {
    return _idleTimeout;
  }

  public long getLocalReadTimeout()
  {
    return _localReadTimeout;
  }

  public long getLeaseTimeout()
  {
    return _leaseTimeout;
  }

  public int getServer()
  {
    return _server;
  }

  @Override
  public String toString()
  {
    // Unlike CachePut, this prints the full key and value hashes in hex, and leaves out the
    // timeouts and server.
    return getClass().getSimpleName()
           + "[key=" + Hex.toHex(_key)
           + ",value=" + (_value != null ? Hex.toHex(_value) : null)
           + ",flags=" + Integer.toHexString(_flags)
           + ",version=" + _version
           + "]";
  }
}
