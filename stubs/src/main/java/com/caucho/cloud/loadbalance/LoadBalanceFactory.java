// Stand-in for the host server's factory of cluster load balancers; the start past the licence
// creates it, nothing asks it for a balancer here.
package com.caucho.cloud.loadbalance;

public class LoadBalanceFactory
{
}
