/*
 * Answers BAM queries for the hmux address and port of the local server, acting as a cloud actor
 * built with the network-address id and the server's pod. The constructor accepts only external
 * servers. Each query must name this same server, and the reply is built from the ClusterServer
 * data attached to it and sent back through the broker.
 */
package com.caucho.cloud.network;

import com.caucho.bam.Query;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.util.L10N;

public class NetworkAddressActor extends AbstractCloudActor {
  private static final L10N L = new L10N(NetworkAddressActor.class);

  public static final String UID = "network-address";
  
  private CloudServer _selfServer;
  
  public NetworkAddressActor(CloudServer selfServer)
  {
    super(UID, selfServer.getPod());
    
    _selfServer = selfServer;
    
    if (! selfServer.isExternal()) {
      throw new IllegalStateException();
    }
  }
  
  @Query()
  public void getAddress(long id, String to, String from,
                         NetworkAddressQuery query)
  {
    // A query aimed at another server id fails instead of answering with this server's address.
    if (! _selfServer.getId().equals(query.getServerId())) {
      throw new IllegalStateException(L.l("mismatched query {0} and {1}",
                                          query.getServerId(),
                                          _selfServer.getId()));
    }
    
    ClusterServer server = _selfServer.getData(ClusterServer.class);
    
    if (server == null) {
      throw new IllegalStateException(L.l("unknown self server {0}",
                                          _selfServer.getId()));
    }
    
    String scheme = "hmux";
    String address = server.getAddress();
    int port = server.getPort();
    
    NetworkAddressResult result = new NetworkAddressResult(scheme, address, port);
    
    getBroker().queryResult(id, from, to, result);
  }
}
