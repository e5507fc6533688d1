/*
 * Serializable acknowledgement of a cache data put that carries only a value hash; toString prints
 * a short hex prefix of it taken with Hex.toHex(_value, 0, 4).
 */
package com.caucho.distcache.cluster;

import com.caucho.util.Hex;

import java.io.Serializable;

/**
 * Acknowledges a resin-cache data put.
 */
public class DataAck implements Serializable
{
  private final byte []_value;

  private DataAck()
  {
    _value = null;
  }

  public DataAck(byte []value)
  {
    _value = value;
  }

  public byte []getValue()
  {
    return _value;
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName()
            + "[value=" + Hex.toHex(_value, 0, 4) + "]");
  }
}
