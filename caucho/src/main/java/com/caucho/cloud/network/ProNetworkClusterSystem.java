package com.caucho.cloud.network;

import com.caucho.bam.NotAuthorizedException;
import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.hmtp.HmtpClient;
import com.caucho.network.listen.TcpPort;
import com.caucho.server.resin.Resin;
import com.caucho.util.L10N;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Network cluster system which publishes the network address of
 * external servers.
 */
public class ProNetworkClusterSystem extends NetworkClusterSystem
{
  private static final L10N L = new L10N(ProNetworkClusterSystem.class);

  private static final Logger log
    = Logger.getLogger(ProNetworkClusterSystem.class.getName());
  
  private NetworkAddressActor _actor; 

  public ProNetworkClusterSystem(CloudServer selfServer)
  {
    super(selfServer);
  }

  @Override
  public void start() throws Exception
  {
    super.start();

    // The actor exists only on external servers, matching the check in its constructor.
    if (getSelfServer().isExternal())
      _actor = new NetworkAddressActor(getSelfServer());
  }

  public NetworkAddressResult getLocalSocketAddress(ClusterServer clusterServer)
  {
    return findLocalSocketAddress(clusterServer);
  }

  /**
   * Returns the local address for a cluster server.  Used for clients which
   * are on the same machine as a server.
   *
   * @param clusterServer target server which will be connected to
   * @return the local address the client should use.
   */
  public static NetworkAddressResult
    findLocalSocketAddress(ClusterServer clusterServer)
  {
    // Returns null for non-external servers and when no HTTP listener is found.
    CloudServer server = clusterServer.getCloudServer();
    
    if (! server.isExternal()) {
      return null;
    }

    String address = server.getAddress();

    TcpPort port = findHttpPort(clusterServer);

    if (port == null)
      return null;
      
    // The scheme follows the chosen listener, so an SSL port is reached over https.
    String scheme = port.isSSL() ? "https" : "http";
  
    return findLocalSocketAddress(server, scheme, address, port.getPort());
  }

  /**
   * Returns the local  address for a cluster server.  Used for clients which
   * are on the same machine as a server.
   *
   * @param server target server which will be connected to
   * @param scheme the URL scheme used to connect
   * @param address the address of the target server
   * @param port the port of the target server
   * @return the local address the client should use.
   */

  public static NetworkAddressResult
    findLocalSocketAddress(CloudServer server,
                           String scheme,
                           String address,
                           int port)
  {
    // A non-positive port means no usable listener, so no connection is tried.
    if (port <= 0)
      return null;
    
    String url = scheme + "://" + address + ":" + port + "/hmtp";
  
    HmtpClient bamClient = new HmtpClient(url);
  
    try {
      bamClient.setVirtualHost("admin.resin");
      
      Resin resin = Resin.getCurrent();
      
      String userName = "";
      // Authentication uses an empty user name with the cluster system key as the password.
      String password = resin.getClusterSystemKey();
    
      bamClient.connect(userName, password);
    
      NetworkAddressQuery value = new NetworkAddressQuery(server.getId());
    
      // The service is addressed as network-address at the target server's BAM admin name,
      // matching the actor's UID.
      String targetServerName = ClusterServer.getBamAdminName(server);      
      String serviceName = NetworkAddressActor.UID + "@" + targetServerName;
      
      return (NetworkAddressResult) bamClient.query(serviceName, value);
    } catch (RemoteConnectionFailedException e) {
      log.log(Level.FINEST, e.toString(), e);
      
      return null;
    } catch (NotAuthorizedException e) {
      log.log(Level.FINER, e.toString(), e);
      
      // An authorization failure is rethrown with a message that points at the cluster-system-key.
      throw new NotAuthorizedException(L.l("Authorization failed for dynamic server, possibly because of a missing cluster-system-key."));
    } finally {
      // The client is closed on every path, including when an exception is thrown.
      bamClient.close();
    }
  }

  /**
   * SSL listeners are preferred; a plain listener is used only when no SSL one exists.
   */
  private static TcpPort findHttpPort(ClusterServer server)
  {
    TcpPort port = findHttpPort(server, true);

    if (port != null)
      return port;
    else
      return findHttpPort(server, false);
  }

  private static TcpPort findHttpPort(ClusterServer server, boolean isSsl)
  {
    ArrayList<TcpPort> ports = server.getListeners();

    // Scans from the end, so the last matching listener in the list wins.
    for (int i = ports.size() - 1; i >= 0; i--) {
      TcpPort port = ports.get(i);

      if (isSsl == port.isSSL()) {
        return port;
      }
    }

    return null;
  }
}
