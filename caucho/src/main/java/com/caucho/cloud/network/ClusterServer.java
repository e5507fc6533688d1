package com.caucho.cloud.network;

import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.network.balance.ClientSocketFactory;
import com.caucho.network.listen.TcpPort;

import java.util.ArrayList;

/**
 * The network side of a topology server: its messaging name and, for another server, the pool of
 * sockets to its cluster port.
 */
public class ClusterServer
{
  private final NetworkClusterSystem _networkSystem;
  private final CloudServer _cloudServer;
  private final ClientSocketFactory _clusterSocketPool;

  /**
   * The list itself is returned, not a copy, so callers read and change this same list.
   */
  private final ArrayList<TcpPort> _listeners = new ArrayList<TcpPort>();

  /**
   * Starts true, so on a first check a reachable server reports no change and an unreachable one
   * reports a stop.
   */
  private boolean _isHeartbeatActive = true;

  ClusterServer(NetworkClusterSystem networkSystem, CloudServer cloudServer)
  {
    _networkSystem = networkSystem;
    _cloudServer = cloudServer;

    // The self server gets no socket pool, and its heartbeat follows the cluster port of the
    // network system instead.
    if (cloudServer.isSelf())
      _clusterSocketPool = null;
    else
      _clusterSocketPool = new ClientSocketFactory(cloudServer.getAddress(),
                                                   cloudServer.getPort());
  }

  /**
   * The messaging name of a server, <index>.<cluster>.admin.resin, as ProDomainManager parses it.
   */
  public static String getBamAdminName(CloudServer server)
  {
    String clusterId = server.getCluster().getId();

    if ("".equals(clusterId))
      clusterId = "default";

    // Dots are replaced so the cluster id stays one segment of the dotted name; for example,
    // cluster "app.tier" gives "<id>.app_tier.admin.resin", and an empty id gives
    // "<id>.default.admin.resin".
    clusterId = clusterId.replace('.', '_');

    return server.getIdWithinCluster() + "." + clusterId + ".admin.resin";
  }

  public String getBamAdminName()
  {
    return getBamAdminName(_cloudServer);
  }

  public CloudServer getCloudServer()
  {
    return _cloudServer;
  }

  public CloudPod getCloudPod()
  {
    return _cloudServer.getPod();
  }

  public int getIndex()
  {
    return _cloudServer.getIndex();
  }

  public String getServerClusterId()
  {
    return _cloudServer.getIdWithinCluster();
  }

  public String getAddress()
  {
    return _cloudServer.getAddress();
  }

  public int getPort()
  {
    return _cloudServer.getPort();
  }

  public ArrayList<TcpPort> getListeners()
  {
    return _listeners;
  }

  /**
   * Null for the self server, which is not connected to.
   */
  public ClientSocketFactory getClusterSocketPool()
  {
    return _clusterSocketPool;
  }

  /**
   * Whether the server is taken to be up: for the self server, while its cluster port is open;
   * otherwise while its socket pool reaches it. A change is told to the server listeners.
   */
  public boolean isHeartbeatActive()
  {
    boolean isActive;

    if (_clusterSocketPool != null)
      isActive = _clusterSocketPool.isHeartbeatActive();
    else
      isActive = _networkSystem.isActive();

    boolean isChange;

    // Comparing and storing under the lock means two callers that see the same flip report it only
    // once. The listeners run after the lock is released.
    synchronized (this) {
      isChange = isActive != _isHeartbeatActive;
      _isHeartbeatActive = isActive;
    }

    if (isChange)
      _networkSystem.onHeartbeatChange(this, isActive);

    return isActive;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getBamAdminName() + "]";
  }
}
