// Stand-in for the host server's elastic join result: the pod the server joined.
package com.caucho.cloud.elastic;

public class JoinResult
{
  private final ScalingPod _status;

  public JoinResult(ScalingPod status)
  {
    _status = status;
  }

  public ScalingPod getStatus()
  {
    return _status;
  }
}
