// Stand-in for the host server's sticky hash generator: gives a request a hash that keeps
// requests with the same hash on one server.
package com.caucho.cloud.loadbalance;

public interface StickyRequestHashGenerator
{
  public String getHash(Object request);
}
