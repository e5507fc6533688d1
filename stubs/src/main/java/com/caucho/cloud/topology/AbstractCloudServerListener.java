// Stand-in for the host server's base topology listener: ignores every change.
package com.caucho.cloud.topology;

public abstract class AbstractCloudServerListener implements CloudServerListener
{
  @Override
  public void onServerAdd(CloudServer server)
  {
  }

  @Override
  public void onServerRemove(CloudServer server)
  {
  }

  @Override
  public void onServerStateChange(CloudServer server)
  {
  }
}
