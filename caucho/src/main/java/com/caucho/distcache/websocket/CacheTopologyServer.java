/*
 * Address and port of one server slot in a pod; a slot with no server is given a null address and
 * port 0.
 */
package com.caucho.distcache.websocket;

import java.io.Serializable;

public class CacheTopologyServer
  implements Serializable
{
  private final String _address;
  private final int _port;
  
  public CacheTopologyServer()
  {
    _address = null;
    _port = 0;
  }
  
  public CacheTopologyServer(String address, int port)
  {
    _address = address;
    _port = port;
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
