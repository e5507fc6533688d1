package com.caucho.cloud.bam;

import com.caucho.bam.broker.Broker;
import com.caucho.bam.stream.AbstractMessageStream;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;

/**
 * Actor that starts the triad query/message for the triad stores.
 *
 * The TriadAllRouter does the work of finding the matching servers for
 * safe all routing operations.
 */
public class TriadAllRouter extends AbstractMessageStream
{
  private final String _uid;
  private final ClusterRouteManager _routeManager;
  private final Broker _broker;
  
  public TriadAllRouter(String uid,
                        ClusterRouteManager routeManager,
                        TriadOwner owner,
                        Broker broker)
  {
    _uid = uid;
    _routeManager = routeManager;
    _broker = broker;
  }
  
  /**
   * Messages are fanned out to remote triad servers; the to and from addresses are ignored.
   */
  @Override
  public void message(String to, String from, Serializable value)
  {
    _routeManager.messageAllTriadRemote(_uid, value);
  }
  
  @Override
  public void query(long id, String to, String from, Serializable value)
  {
    // The callback carries the query id and addresses so the remote result is routed back to the
    // original sender.
    RouterQueryCallback cb
      = new RouterQueryCallback(id, to, from, _broker);

    _routeManager.queryAllTriadRemote(_uid, value, cb);
  }
}
