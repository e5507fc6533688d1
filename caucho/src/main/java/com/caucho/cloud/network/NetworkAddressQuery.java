package com.caucho.cloud.network;

import java.io.Serializable;

/**
 * Asks an external server for the address it is reached at.
 */
@SuppressWarnings("serial")
public class NetworkAddressQuery implements Serializable
{
  /**
   * The id of the server being asked about, as CloudServer.getId gives it.
   */
  private final String _serverId;

  public NetworkAddressQuery(String serverId)
  {
    _serverId = serverId;
  }

  public String getServerId()
  {
    return _serverId;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _serverId + "]";
  }
}
