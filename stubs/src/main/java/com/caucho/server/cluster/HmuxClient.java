// Stand-in for the host server's HMUX query client to a triad server. The host's dynamic server
// registry is not rebuilt, so no triad knows a dynamic server: a query answers null.
package com.caucho.server.cluster;

import com.caucho.network.balance.ClientSocketFactory;

import java.io.Serializable;

public class HmuxClient
{
  private final ClientSocketFactory _pool;

  public HmuxClient(ClientSocketFactory pool)
  {
    _pool = pool;
  }

  public Object query(String to, Serializable payload)
  {
    return null;
  }

  public void close()
  {
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _pool + "]";
  }
}
