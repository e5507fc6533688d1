// Stand-in for the host server's actor sender over a broker: queries get an id from the
// actor's query table, which the actor's answers are matched against.
package com.caucho.bam.actor;

import com.caucho.bam.broker.Broker;
import com.caucho.bam.query.QueryCallback;
import com.caucho.bam.query.QueryManager;

import java.io.Serializable;

public class SimpleActorSender implements ActorSender
{
  private final String _address;
  private final Broker _broker;
  private final QueryManager _queryManager;

  public SimpleActorSender(String address, Broker broker, QueryManager queryManager)
  {
    _address = address;
    _broker = broker;
    _queryManager = queryManager;
  }

  @Override
  public String getAddress()
  {
    return _address;
  }

  @Override
  public void message(String to, Serializable payload)
  {
    _broker.message(to, _address, payload);
  }

  @Override
  public void query(String to, Serializable payload, QueryCallback callback)
  {
    long id = _queryManager.addQueryCallback(callback);

    _broker.query(id, to, _address, payload);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }
}
