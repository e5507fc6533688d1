// Stand-in for the host server's JMS message: the part that carries its destination.
package com.caucho.jms.message;

import com.caucho.jms.queue.DestinationHandle;

import java.io.Serializable;

public class MessageImpl implements Serializable
{
  private DestinationHandle _destination;

  public void setJMSDestination(DestinationHandle destination)
  {
    _destination = destination;
  }
}
