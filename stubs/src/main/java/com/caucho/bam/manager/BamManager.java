// Stand-in for the host server's actor manager: makes references to actors of its broker.
package com.caucho.bam.manager;

import com.caucho.bam.actor.BamActorRef;
import com.caucho.bam.broker.Broker;

public class BamManager
{
  private final Broker _broker;

  public BamManager(Broker broker)
  {
    _broker = broker;
  }

  public Broker getBroker()
  {
    return _broker;
  }

  public BamActorRef createActorRef(String to)
  {
    return new BamActorRef(to);
  }
}
