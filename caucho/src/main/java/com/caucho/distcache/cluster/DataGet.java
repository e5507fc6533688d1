/*
 * Query payload that asks for stored cache data by value hash and names the address of the actor
 * that asks. CacheReplicationActor sends it from startupCachePut and answers it in dataGet with a
 * DataPut.
 */
package com.caucho.distcache.cluster;

import com.caucho.hessian.HessianUnshared;
import com.caucho.util.Hex;

import java.io.Serializable;

/**
 * Requests resin-cache data by its value hash.
 */
@HessianUnshared
public class DataGet implements Serializable
{
  private final String _address;
  
  private final byte []_value;

  private DataGet()
  {
    _address = null;
    _value = null;
  }

  public DataGet(String address, byte []value)
  {
    _address = address;
    _value = value;
  }

  public String getAddress()
  {
    return _address;
  }

  public byte []getValue()
  {
    return _value;
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName()
            + "[address=" + _address + ",value=" + Hex.toHex(_value, 0, 4) + "]");
  }
}
