/*
 * A RequestStartupUpdates subtype with no state of its own; the public constructor forwards the
 * address and delta unchanged.
 */
package com.caucho.distcache.cluster;

public class GlobalRequestStartupUpdates extends RequestStartupUpdates
{
  protected GlobalRequestStartupUpdates()
  {
  }

  public GlobalRequestStartupUpdates(String address, long delta)
  {
    super(address, delta);
  }
}
