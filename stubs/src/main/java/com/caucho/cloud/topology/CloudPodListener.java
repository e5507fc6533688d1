// Stand-in for the host server's pod listener: told of pods added to or removed from a cluster
// and of triad changes.
package com.caucho.cloud.topology;

public interface CloudPodListener
{
  public void onPodAdd(CloudPod pod);

  public void onPodRemove(CloudPod pod);

  public void onTriadAdd(TriadServer server);

  public void onTriadRemove(TriadServer server);
}
