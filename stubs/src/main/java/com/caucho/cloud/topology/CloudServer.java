// Stand-in for the host server's topology server: id, index, address and port from settings,
// and a map of data that services attach to it, one item per class.
package com.caucho.cloud.topology;

import java.util.concurrent.ConcurrentHashMap;

public class CloudServer
{
  private final CloudPod _pod;
  private final int _index;
  private final String _id;
  private final String _address;
  private final int _port;
  private final boolean _isExternal;

  private final ConcurrentHashMap<Class<?>,Object> _dataMap
    = new ConcurrentHashMap<Class<?>,Object>();

  CloudServer(CloudPod pod, int index, String id, String address, int port,
              boolean isExternal)
  {
    _pod = pod;
    _index = index;
    _id = id;
    _address = address;
    _port = port;
    _isExternal = isExternal;
  }

  public CloudPod getPod()
  {
    return _pod;
  }

  public CloudCluster getCluster()
  {
    return _pod.getCluster();
  }

  public CloudSystem getSystem()
  {
    return getCluster().getSystem();
  }

  public int getIndex()
  {
    return _index;
  }

  public String getId()
  {
    return _id;
  }

  /**
   * The index of the server among all servers of its cluster, as text.
   */
  public String getIdWithinCluster()
  {
    return String.valueOf(_pod.getIndex() * CloudPod.SERVER_MAX + _index);
  }

  public String getAddress()
  {
    return _address;
  }

  public int getPort()
  {
    return _port;
  }

  public boolean isExternal()
  {
    return _isExternal;
  }

  public boolean isSelf()
  {
    return getSystem().getSelfServer() == this;
  }

  public <T> T getData(Class<T> cl)
  {
    return cl.cast(_dataMap.get(cl));
  }

  public void putDataIfAbsent(Object value)
  {
    _dataMap.putIfAbsent(value.getClass(), value);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _id + "," + _address + ":" + _port + "]";
  }

  /**
   * The first three servers of a pod are its triad.
   */
  public boolean isTriad()
  {
    return _index < 3;
  }

  /**
   * The owner whose primary is this server's triad position: its secondary and tertiary are the
   * two other triad servers.
   */
  public TriadOwner getTriadOwner()
  {
    switch (_index % 3) {
    case 0:
      return TriadOwner.A_B;
    case 1:
      // a pod of two servers has no third: the secondary is the other one
      return _pod.getServerLength() == 2 ? TriadOwner.B_A : TriadOwner.B_C;
    default:
      return TriadOwner.C_A;
    }
  }

  public String getDebugId()
  {
    return _id;
  }
}
