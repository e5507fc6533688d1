/*
 * Actor that answers each incoming query by handing it to the route manager's global triad-first
 * remote query for its fixed uid and owner; plain messages are rejected with
 * UnsupportedOperationException.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.actor.AbstractActor;
import com.caucho.bam.broker.Broker;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;

public class GlobalTriadFirstRouter extends AbstractActor
{
  private final String _uid;
  private final ClusterRouteManager _routeManager;
  private final TriadOwner _owner;
  private final Broker _broker;
  
  public GlobalTriadFirstRouter(String uid,
                                ClusterRouteManager routeManager,
                                TriadOwner owner,
                                Broker broker)
  {
    _uid = uid;
    _routeManager = routeManager;
    _owner = owner;
    _broker = broker;
  }
  
  @Override
  public void message(String to, String from, Serializable payload)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    // The callback carries the query id, both addresses and the broker, so the route manager's
    // eventual outcome can be tied back to this query.
    RouterQueryCallback cb
      = new RouterQueryCallback(id, to, from, _broker);
    
    _routeManager.queryGlobalTriadFirstRemote(_uid, _owner, payload, cb);
  }
}
