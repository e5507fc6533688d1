// Stand-in for the host server's query of a triad for a dynamic server's registration.
package com.caucho.server.cluster;

import java.io.Serializable;

@SuppressWarnings("serial")
public class DynamicServerQuery implements Serializable
{
  private final String _id;

  public DynamicServerQuery(String id)
  {
    _id = id;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _id + "]";
  }
}
