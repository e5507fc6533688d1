// Stand-in for the host server's professional factory of cluster load balancers.
package com.caucho.cloud.loadbalance;

public class ProLoadBalanceFactory extends LoadBalanceFactory
{
}
