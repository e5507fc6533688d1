// Stand-in for the host server's elastic join client. The host's join protocol, with which a
// triad server commands the topology of other machines, is not rebuilt: a join is refused.
package com.caucho.cloud.elastic;

import com.caucho.bam.ServiceUnavailableException;

public class ElasticCloudClient
{
  private final String _address;
  private final int _port;

  public ElasticCloudClient(String address, int port)
  {
    _address = address;
    _port = port;
  }

  public void connect(String user, String password)
  {
  }

  public JoinResult join(String serverId, String displayId, String address, int port)
  {
    throw new ServiceUnavailableException(this + " elastic join is not available");
  }

  public void close()
  {
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + ":" + _port + "]";
  }
}
