package com.caucho.cloud.network;

/**
 * Told when a cluster server is seen to come up or go down.
 */
public interface ClusterServerListener
{
  /**
   * Called once per observed flip, on the thread whose heartbeat check saw it.
   */
  public void serverStart(ClusterServer server);

  public void serverStop(ClusterServer server);
}
