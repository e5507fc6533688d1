// Stand-in for the host server's answer to a dynamic server query: the registered server.
package com.caucho.server.cluster;

import java.io.Serializable;

@SuppressWarnings("serial")
public class DynamicServerResult implements Serializable
{
  private final String _id;
  private final int _index;
  private final String _address;
  private final int _port;

  public DynamicServerResult(String id, int index, String address, int port)
  {
    _id = id;
    _index = index;
    _address = address;
    _port = port;
  }

  public String getId()
  {
    return _id;
  }

  public int getIndex()
  {
    return _index;
  }

  public String getAddress()
  {
    return _address;
  }

  public int getPort()
  {
    return _port;
  }
}
