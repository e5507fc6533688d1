/*
 * Sends a query to one triad position of an owner, but only when the position has a server and
 * that server passes both filters: it is not the self server when REMOTE is asked for, and its
 * heartbeat is active when ACTIVE is asked for. The result says whether anything was sent, so
 * callers can move on to the next position.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.query.QueryCallback;
import com.caucho.bam.query.QuerySender;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadDispatcher;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;

/**
 * Sends a query to the primary, secondary or tertiary server of an owner in a pod's triad.
 */
public class BamTriadDispatcher
{
  /** REMOTE skips the self server. */
  public enum RemoteEnum { ANY, REMOTE };

  /** ACTIVE skips a server that is taken to be down. */
  public enum ActiveEnum { ANY, ACTIVE };

  private final CloudPod _pod;

  private BamTriadDispatcher(CloudPod pod)
  {
    _pod = pod;
  }

  /**
   * A fresh dispatcher is built each time; it holds only the pod.
   */
  public static BamTriadDispatcher create(CloudPod pod)
  {
    return new BamTriadDispatcher(pod);
  }

  private TriadDispatcher<CloudServer> getTriad()
  {
    // The triad is read from the pod on each call, so a change in the pod's servers shows up in
    // the next query.
    return _pod.getTriadServerDispatcher();
  }

  public String getPrimaryAddress(TriadOwner owner)
  {
    CloudServer server = getTriad().primary(owner);

    // Null when the owner has no primary server.
    return server != null ? ClusterServer.getBamAdminName(server) : null;
  }

  public boolean queryPrimary(String uid, TriadOwner owner, QuerySender sender,
                              Serializable payload, QueryCallback cb,
                              RemoteEnum remote, ActiveEnum active)
  {
    return query(getTriad().primary(owner), uid, sender, payload, cb, remote, active);
  }

  public boolean querySecondary(String uid, TriadOwner owner, QuerySender sender,
                                Serializable payload, QueryCallback cb,
                                RemoteEnum remote, ActiveEnum active)
  {
    return query(getTriad().secondary(owner), uid, sender, payload, cb, remote, active);
  }

  public boolean queryTertiary(String uid, TriadOwner owner, QuerySender sender,
                               Serializable payload, QueryCallback cb,
                               RemoteEnum remote, ActiveEnum active)
  {
    return query(getTriad().tertiary(owner), uid, sender, payload, cb, remote, active);
  }

  /**
   * False, with nothing sent, when the server is missing or skipped.
   */
  private boolean query(CloudServer server, String uid, QuerySender sender,
                        Serializable payload, QueryCallback cb,
                        RemoteEnum remote, ActiveEnum active)
  {
    // && binds tighter than ||, so the self server is skipped only in REMOTE mode.
    if (server == null || remote == RemoteEnum.REMOTE && server.isSelf())
      return false;

    ClusterServer clusterServer = server.getData(ClusterServer.class);

    // A server with no network data is never sent to.
    if (clusterServer == null
        || active == ActiveEnum.ACTIVE && ! clusterServer.isHeartbeatActive())
      return false;

    sender.query(uid + "@" + clusterServer.getBamAdminName(), payload, cb);

    // True means the query went out, not that an answer came back; the answer or error reaches cb
    // later.
    return true;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _pod + "]";
  }
}
