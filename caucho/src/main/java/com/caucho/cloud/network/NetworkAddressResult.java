/*
 * Immutable value holding one server endpoint: the three final fields are set only by the
 * constructor and read back through the getters.
 */
package com.caucho.cloud.network;

import java.io.Serializable;

/**
 * The scheme, address and port a server is reached at.
 */
@SuppressWarnings("serial")
public class NetworkAddressResult implements Serializable
{
  private final String _scheme;
  private final String _address;
  private final int _port;

  public NetworkAddressResult(String scheme, String address, int port)
  {
    _scheme = scheme;
    _address = address;
    _port = port;
  }

  public String getScheme()
  {
    return _scheme;
  }

  public String getAddress()
  {
    return _address;
  }

  public int getPort()
  {
    return _port;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _scheme + "://" + _address + ":" + _port + "]";
  }
}
