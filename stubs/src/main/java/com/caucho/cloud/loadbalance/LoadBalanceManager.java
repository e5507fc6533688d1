// Stand-in for the host server's load balancer over the servers of one cluster: picks a server by
// sticky hash, else by strategy (round-robin, or adaptive: fewest open sockets), and fails over
// to the next server that is up.
package com.caucho.cloud.loadbalance;

import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.network.balance.ClientSocket;
import com.caucho.network.balance.ClientSocketFactory;

import java.util.ArrayList;
import java.util.Set;

public class LoadBalanceManager
{
  private final ClientSocketFactory []_pools;
  private final int []_activeCount;
  private final LoadBalanceStrategy _strategy;

  private int _roundRobin;

  public LoadBalanceManager(CloudCluster cluster, LoadBalanceStrategy strategy)
  {
    ArrayList<ClientSocketFactory> pools = new ArrayList<ClientSocketFactory>();

    for (CloudPod pod : cluster.getPodList()) {
      for (CloudServer server : pod.getServerList()) {
        pools.add(new ClientSocketFactory(server.getAddress(), server.getPort()));
      }
    }

    _pools = pools.toArray(new ClientSocketFactory[pools.size()]);
    _activeCount = new int[_pools.length];
    _strategy = strategy;
  }

  /**
   * Opens a socket to the server the sticky id hashes to, else to the one the strategy picks;
   * a server that is down, cannot be reached, or whose address is in tried gives way to the next.
   * Null when no server is left.
   */
  public ClientSocket open(String stickyId, Set<String> tried)
  {
    int length = _pools.length;

    if (length == 0)
      return null;

    int start;

    if (stickyId != null)
      start = (stickyId.hashCode() & Integer.MAX_VALUE) % length;
    else
      start = nextStart();

    for (int i = 0; i < length; i++) {
      int index = (start + i) % length;
      ClientSocketFactory pool = _pools[index];

      if (tried.contains(pool.getAddress()) || ! pool.isHeartbeatActive())
        continue;

      ClientSocket client = pool.open();

      if (client != null) {
        synchronized (this) {
          _activeCount[index]++;
        }

        return client;
      }
    }

    return null;
  }

  private synchronized int nextStart()
  {
    int length = _pools.length;
    int start = _roundRobin++ % length;

    if (_strategy == LoadBalanceStrategy.ROUND_ROBIN)
      return start;

    int best = start;

    for (int i = 1; i < length; i++) {
      int index = (start + i) % length;

      if (_activeCount[index] < _activeCount[best])
        best = index;
    }

    return best;
  }

  /**
   * Closes a socket that open returned.
   */
  public void free(ClientSocket client)
  {
    synchronized (this) {
      for (int i = 0; i < _pools.length; i++) {
        if (_pools[i].getAddress().equals(client.getAddress()))
          _activeCount[i]--;
      }
    }

    client.close();
  }
}
