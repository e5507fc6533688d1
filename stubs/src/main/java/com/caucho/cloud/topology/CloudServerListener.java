// Stand-in for the host server's topology listener: told of servers added to or removed from a
// pod, and of their state changes.
package com.caucho.cloud.topology;

public interface CloudServerListener
{
  public void onServerAdd(CloudServer server);

  public void onServerRemove(CloudServer server);

  public void onServerStateChange(CloudServer server);
}
