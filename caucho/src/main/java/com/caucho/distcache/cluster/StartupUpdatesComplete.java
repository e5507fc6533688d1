package com.caucho.distcache.cluster;

import java.io.Serializable;

/**
 * Reply of a startup update request, once all updates have been sent: the sender's address.
 */
public class StartupUpdatesComplete implements Serializable
{
  /**
   * Used only by toString, to name the sender.
   */
  private final String _address;

  public StartupUpdatesComplete(String address)
  {
    _address = address;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }
}
