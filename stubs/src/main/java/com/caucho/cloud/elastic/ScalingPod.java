// Stand-in for the host server's elastic pod state, which a join copies into the local pod.
package com.caucho.cloud.elastic;

import com.caucho.cloud.topology.CloudPod;

public class ScalingPod
{
  public void update(CloudPod pod)
  {
  }
}
