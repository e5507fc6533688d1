/*
 * Registers the cache websocket protocol under extension id 4098 with the cluster network when the
 * application starts. It then creates a connection for each socket and a CacheServerEndpoint for
 * each websocket. It also holds a CacheServerTopology that endpoints query and subscribe to.
 * PROTOCOL_ID and HEADER are the same values the client sends in WebSocketBareClient.connectImpl.
 */
package com.caucho.distcache.websocket;

import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.network.listen.ProtocolConnection;
import com.caucho.network.listen.SocketLink;
import com.caucho.server.distcache.DistCacheSystem;

import javax.annotation.PostConstruct;
import javax.ejb.Startup;
import javax.enterprise.context.ApplicationScoped;

/**
 * Registration for the Cache WebSocket service
 */
@ApplicationScoped
@Startup
public class TieredCacheWebSocketProtocol 
  extends AbstractWebSocketProtocol
{
  /**
   * The client writes this id after its three-byte prefix, and it must match for the connection to
   * reach this protocol.
   */
  public final static int PROTOCOL_ID = 4098;
  
  /**
   * The client sends this string and requires that it is returned character for character.
   */
  public final static String HEADER = "RESIN-WS-CACHE";
  
  private DistCacheSystem _cacheSystem;
  private CacheServerTopology _topology;

  /**
   * Registers the cache protocol as a cluster extension protocol.
   */
  @PostConstruct
  public void init()
  {
    _cacheSystem = DistCacheSystem.getCurrent();

    // The topology exists only after init, so the topology accessors need init to have run.
    _topology = new CacheServerTopology();
    
    NetworkClusterSystem.getCurrent().addClusterExtensionProtocol(PROTOCOL_ID, this);
  }
  
  @Override
  public ProtocolConnection createConnection(SocketLink conn)
  {
    return new AbstractWebSocketConnection(this, conn);
  }
  
  @Override
  public String getProtocolName()
  {
    return "wscache";
  }
  
  DistCacheSystem getCacheSystem()
  {
    return _cacheSystem;
  }
  
  @Override
  protected String getHeaderString()
  {
    return HEADER;
  }
  
  @Override
  protected WebSocketEndpoint createEndpoint()
  {
    return new CacheServerEndpoint(this);
  }
  
  CacheTopology getCacheTopology()
  {
    return _topology.getCacheTopology();
  }
  
  void addTopologyListener(CacheServerTopologyListener listener)
  {
    _topology.addListener(listener);
  }
  
  void removeTopologyListener(CacheServerTopologyListener listener)
  {
    _topology.removeListener(listener);
  }
}
