/*
 * Routes messages and queries from one sender to actors on other servers. The triad of the self
 * server's pod is read anew on each call. Broadcasts go to each live remote triad server, and a
 * shared counter callback merges their answers. First-active sends try primary, secondary and
 * tertiary in that order. Triad-first and global queries are handed to query objects built with
 * this sender.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.actor.ActorSender;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadDispatcher;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Sends the routers' messages and queries from one sender to the triad of the self server's pod,
 * or to the other pods.
 */
public class ClusterRouteManager
{
  private final ActorSender _sender;
  private final CloudServer _selfServer;

  public ClusterRouteManager(ActorSender sender, CloudServer selfServer)
  {
    _sender = sender;
    _selfServer = selfServer;
  }

  private CloudPod getPod()
  {
    return _selfServer.getPod();
  }

  /**
   * Builds uid followed by "@" and the server's bam admin name, the same form used by
   * AbstractCloudActor and the dispatcher.
   */
  static String getAddress(String uid, CloudServer server)
  {
    return uid + "@" + ClusterServer.getBamAdminName(server);
  }

  /**
   * A server with no network data counts as down.
   */
  private static boolean isActive(CloudServer server)
  {
    ClusterServer clusterServer = server.getData(ClusterServer.class);

    return clusterServer != null && clusterServer.isHeartbeatActive();
  }

  /**
   * The triad servers other than self that are up.
   */
  private ArrayList<CloudServer> getRemoteTriad()
  {
    ArrayList<CloudServer> servers = new ArrayList<CloudServer>();

    // Only positions 0 to 2 of the pod are checked; a missing position is skipped.
    for (int i = 0; i < 3; i++) {
      CloudServer server = getPod().getServer(i);

      if (server != null && ! server.isSelf() && isActive(server))
        servers.add(server);
    }

    return servers;
  }

  public void messageAllTriadRemote(String uid, Serializable value)
  {
    for (CloudServer server : getRemoteTriad()) {
      _sender.message(getAddress(uid, server), value);
    }
  }

  /**
   * Queries every remote triad server; the callback gets the first result, else the last error,
   * once all have answered.
   */
  public void queryAllTriadRemote(String uid, Serializable value, QueryCallback cb)
  {
    ArrayList<CloudServer> servers = getRemoteTriad();

    // With no remote server up, the caller gets a null result at once rather than an error.
    if (servers.size() == 0) {
      cb.onQueryResult(null, null, null);
      return;
    }

    // One callback shared by all the queries counts down their answers.
    AllQueryCallback allCb = new AllQueryCallback(servers.size(), cb);

    for (CloudServer server : servers) {
      _sender.query(getAddress(uid, server), value, allCb);
    }
  }

  /**
   * Sends the message to the owner's first server that is up.
   */
  public void messageFirstTriadActive(String uid, Serializable value, TriadOwner owner)
  {
    messageFirstTriadActive(uid, value, owner, getPod(), BamTriadDispatcher.RemoteEnum.ANY);
  }

  /**
   * Sends the message to the first server of the owner's triad in the pod that is up; REMOTE
   * skips the self server.
   */
  void messageFirstTriadActive(String uid, Serializable value, TriadOwner owner,
                               CloudPod pod, BamTriadDispatcher.RemoteEnum remote)
  {
    TriadDispatcher<CloudServer> triad = pod.getTriadServerDispatcher();

    // Array order sets the fallback order: primary, then secondary, then tertiary.
    CloudServer []servers = new CloudServer[] {
      triad.primary(owner), triad.secondary(owner), triad.tertiary(owner)
    };

    for (CloudServer server : servers) {
      if (server != null && isActive(server)
          && ! (remote == BamTriadDispatcher.RemoteEnum.REMOTE && server.isSelf())) {
        _sender.message(getAddress(uid, server), value);
        // Only the first server that qualifies gets the message; if none qualifies, nothing is
        // sent and no error is raised.
        return;
      }
    }
  }

  public void queryTriadFirst(String uid, TriadOwner owner, Serializable value,
                              QueryCallback cb, BamTriadDispatcher.RemoteEnum remote)
  {
    new TriadFirstQuery(uid, owner, BamTriadDispatcher.create(getPod()),
                        _sender, value, cb, remote);
  }

  public void queryGlobalTriadFirstRemote(String uid, TriadOwner owner,
                                          Serializable payload, QueryCallback cb)
  {
    new GlobalTriadFirstQuery(uid, owner, _selfServer, _sender, payload, cb);
  }

  /**
   * Merges the answers of a fan-out query; the count must equal the number of queries sent.
   */
  private static class AllQueryCallback implements QueryCallback
  {
    private final QueryCallback _cb;

    private int _waitCount;
    private boolean _isResult;
    private String _to;
    private String _from;
    private Serializable _payload;
    private BamError _error;

    AllQueryCallback(int waitCount, QueryCallback cb)
    {
      _waitCount = waitCount;
      _cb = cb;
    }

    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
      // Answers may come in on different threads, so counting and recording happen under the lock.
      synchronized (this) {
        if (! _isResult) {
          _isResult = true;
          _to = to;
          _from = from;
          _payload = payload;
        }

        // Only the last answer goes on to complete, so the caller is told exactly once.
        if (--_waitCount > 0)
          return;
      }

      complete();
    }

    @Override
    public void onQueryError(String to, String from, Serializable payload, BamError error)
    {
      synchronized (this) {
        // A result, once recorded, is never replaced by an error. With two servers, error then
        // result, or result then error, both end as the result.
        if (! _isResult) {
          _to = to;
          _from = from;
          _payload = payload;
          _error = error;
        }

        if (--_waitCount > 0)
          return;
      }

      complete();
    }

    /**
     * Runs after the count reaches zero, so no answer is still pending.
     */
    private void complete()
    {
      if (_isResult)
        _cb.onQueryResult(_to, _from, _payload);
      else
        _cb.onQueryError(_to, _from, _payload, _error);
    }
  }
}
