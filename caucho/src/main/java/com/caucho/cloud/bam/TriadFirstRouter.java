/*
 * Actor that forwards traffic for one triad owner to the ClusterRouteManager. Messages go to
 * messageFirstTriadActive. Queries go to queryTriadFirst with the fixed remote mode.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.actor.AbstractActor;
import com.caucho.bam.broker.Broker;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;

public class TriadFirstRouter extends AbstractActor
{
  private final String _uid;
  private final ClusterRouteManager _routeManager;
  private final TriadOwner _owner;
  private final Broker _broker;
  private final BamTriadDispatcher.RemoteEnum _remote;
  
  public TriadFirstRouter(String uid,
                        ClusterRouteManager routeManager,
                        TriadOwner owner,
                        Broker broker,
                        BamTriadDispatcher.RemoteEnum remote)
  {
    _uid = uid;
    _routeManager = routeManager;
    _owner = owner;
    _broker = broker;
    _remote = remote;
  }
  
  @Override
  public void message(String to, String from, Serializable value)
  {
    _routeManager.messageFirstTriadActive(_uid, value, _owner);
  }
  
  @Override
  public void query(long id, String to, String from, Serializable value)
  {
    // The callback carries the query id and both addresses, so the answer can be returned to the
    // caller through the broker.
    RouterQueryCallback cb
      = new RouterQueryCallback(id, to, from, _broker);

    _routeManager.queryTriadFirst(_uid, _owner, value, cb, _remote);
  }
}
