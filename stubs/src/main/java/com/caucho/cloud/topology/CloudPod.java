// Stand-in for the host server's pod: its servers in index order; the first three are its triad.
package com.caucho.cloud.topology;

import java.util.ArrayList;

public class CloudPod
{
  /** A pod holds at most this many servers, so index ids stay unique in a cluster. */
  public static final int SERVER_MAX = 64;

  private final CloudCluster _cluster;
  private final int _index;

  private final ArrayList<CloudServer> _servers = new ArrayList<CloudServer>();
  private final ArrayList<CloudServerListener> _listeners
    = new ArrayList<CloudServerListener>();

  CloudPod(CloudCluster cluster, int index)
  {
    _cluster = cluster;
    _index = index;
  }

  public CloudCluster getCluster()
  {
    return _cluster;
  }

  public int getIndex()
  {
    return _index;
  }

  public CloudServer createServer(String id, String address, int port, boolean isExternal)
  {
    CloudServer server;
    ArrayList<CloudServerListener> listeners;

    synchronized (this) {
      if (_servers.size() >= SERVER_MAX)
        throw new IllegalStateException(this + " is full");

      server = new CloudServer(this, _servers.size(), id, address, port, isExternal);
      _servers.add(server);
      listeners = new ArrayList<CloudServerListener>(_listeners);
    }

    for (CloudServerListener listener : listeners) {
      listener.onServerAdd(server);
    }

    return server;
  }

  public synchronized CloudServer []getServerList()
  {
    return _servers.toArray(new CloudServer[_servers.size()]);
  }

  public synchronized int getServerLength()
  {
    return _servers.size();
  }

  public synchronized CloudServer getServer(int index)
  {
    return index < _servers.size() ? _servers.get(index) : null;
  }

  /**
   * Adds the listener and tells it of the servers already in the pod.
   */
  public void addServerListener(CloudServerListener listener)
  {
    synchronized (this) {
      _listeners.add(listener);
    }

    for (CloudServer server : getServerList()) {
      listener.onServerAdd(server);
    }
  }

  public TriadDispatcher<CloudServer> getTriadServerDispatcher()
  {
    CloudServer []triad = new CloudServer[3];

    for (int i = 0; i < triad.length; i++) {
      triad[i] = getServer(i);
    }

    return new TriadDispatcher<CloudServer>(triad);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _cluster.getId() + "," + _index + "]";
  }

  /**
   * The first pod of its cluster is the primary pod.
   */
  public boolean isPrimary()
  {
    return _index == 0;
  }
}
