package com.caucho.jms.cluster;

import java.io.Serializable;

/**
 * A server's message actor that subscribed to a topic at the topic's triad; one per address.
 */
public class RemoteConsumer implements Serializable
{
  private final String _id;
  private final boolean _noLocal;

  public RemoteConsumer(String id, boolean noLocal)
  {
    _id = id;
    _noLocal = noLocal;
  }

  public String getId()
  {
    return _id;
  }

  /**
   * Equality and hashCode use only the id, so two consumers with the same id and different noLocal
   * count as one in sets and maps.
   */
  @Override
  public boolean equals(Object o)
  {
    return o instanceof RemoteConsumer && _id.equals(((RemoteConsumer) o)._id);
  }

  @Override
  public int hashCode()
  {
    return _id.hashCode();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _id + (_noLocal ? ",no-local" : "") + "]";
  }
}
