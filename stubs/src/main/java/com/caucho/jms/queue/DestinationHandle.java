// Stand-in for the host server's serializable reference to a destination by its address.
package com.caucho.jms.queue;

import java.io.Serializable;

public class DestinationHandle implements Serializable
{
  private final String _address;

  public DestinationHandle(String address)
  {
    _address = address;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }
}
