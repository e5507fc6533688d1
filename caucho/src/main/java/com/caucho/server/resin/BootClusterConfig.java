package com.caucho.server.resin;

/**
 * The cluster a server that is not configured in the topology joins.
 */
public class BootClusterConfig
{
  /**
   * May be null, in which case joinCluster skips the dynamic join.
   */
  private final String _id;

  public BootClusterConfig(String id)
  {
    _id = id;
  }

  public String getId()
  {
    return _id;
  }
}
