package com.caucho.jms.cluster;

import java.io.Serializable;

/**
 * Server implemented locally on a server only containing minimal function for
 * the ClusterDestination cluster root such as ServerQueue and ServerTopic
 */
public interface ServerDestination<E extends Serializable>
{
  public void sendLocal(String msgId, E payload, int priority, long timeout,
                        String publisherId);

  /**
   * Stores a copy kept for failover; topics reject it.
   */
  public void sendLocalAsBackup(String msgId, E payload, long timeout);

  public E receiveLocal(String subscriber, boolean isAutoAck);

  public boolean hasMessage(String subscriber);

  public void acknowledge(String msgId);

  public void rollback(String msgId);
}
