package com.caucho.jms.cluster;

import java.io.Serializable;
import java.util.Arrays;

/**
 * What a cluster queue is serialized as: its name, its cluster and the "address:port" of each
 * server of its pod.
 */
public class ClusterQueueHandle implements Serializable
{
  private final String _name;
  private final String _clusterId;
  private final String []_hosts;

  public ClusterQueueHandle(String name, String clusterId, String []hosts)
  {
    _name = name;
    _clusterId = clusterId;
    // The array is kept as given. Slots for empty server positions are null.
    _hosts = hosts;
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName()
            + "[" + _name + "," + _clusterId + "," + Arrays.toString(_hosts) + "]");
  }
}
