// Stand-in for the host server's load-balance strategies: how a server is picked when no sticky
// hash names one.
package com.caucho.cloud.loadbalance;

public enum LoadBalanceStrategy
{
  ROUND_ROBIN,
  ADAPTIVE;
}
