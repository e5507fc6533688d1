/*
 * Serializable pair naming a queue and a message id within it; it has a private no-arg
 * constructor, and toString shows both values.
 */
package com.caucho.jms.cluster;

import java.io.Serializable;

public class RemoveMessage implements Serializable
{
  private String _queueName;
  private String _id;

  private RemoveMessage()
  {
  }

  public RemoveMessage(String queueName, String id)
  {
    _queueName = queueName;

    _id = id;
  }

  public String getQueueName()
  {
    return _queueName;
  }

  public String getId()
  {
    return _id;
  }

  public String toString()
  {
    return (getClass().getSimpleName()
            + "[" + _queueName + "," + _id + "]");
  }
}
