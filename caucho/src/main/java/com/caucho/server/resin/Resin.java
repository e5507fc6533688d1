/*
 * Builds and starts one server from its command-line settings. main parses ResinArgs, creates the
 * ResinSystem, calls start, then waits forever while a shutdown hook stops the system. start runs
 * under the system's class loader in a fixed order: the root directory and pre-topology services,
 * a one-cluster topology, the BAM and network services, the delegate's services, the system start,
 * then the repository, management and start listeners. The constructor registers the instance so
 * that getCurrent finds it through that loader.
 */
package com.caucho.server.resin;

import com.caucho.cloud.bam.BamSystem;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.config.ConfigException;
import com.caucho.env.repository.AbstractRepository;
import com.caucho.env.repository.RepositorySpi;
import com.caucho.env.service.ResinSystem;
import com.caucho.env.service.RootDirectorySystem;
import com.caucho.loader.EnvironmentLocal;
import com.caucho.server.admin.Management;
import com.caucho.util.L10N;
import com.caucho.vfs.Path;
import com.caucho.vfs.Vfs;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The server: its system and settings. The current one is the one of the thread's context class
 * loader.
 */
public class Resin
{
  private static final L10N L = new L10N(Resin.class);

  private static final EnvironmentLocal<Resin> _resinLocal
    = new EnvironmentLocal<Resin>();

  /** The cluster of the servers that the settings describe. */
  private static final String CLUSTER_ID = "app";

  private final ResinSystem _resinSystem;
  private final ResinArgs _args;
  private final String _clusterSystemKey;

  private AbstractRepository _repository;
  private Management _management;

  private final ArrayList<ProResinStartupListener> _startInfoListeners
    = new ArrayList<ProResinStartupListener>();

  public Resin(ResinSystem resinSystem, String clusterSystemKey)
  {
    this(resinSystem, new ResinArgs(new String[0]), clusterSystemKey);
  }

  private Resin(ResinSystem resinSystem, ResinArgs args, String clusterSystemKey)
  {
    _resinSystem = resinSystem;
    _args = args;
    _clusterSystemKey = clusterSystemKey;

    // Registering against the system's class loader is what lets getCurrent return this instance
    // on threads whose context loader is that loader.
    _resinLocal.set(this, resinSystem.getClassLoader());
  }

  /**
   * Starts the server of the settings; a configuration error, the licence's among them, is
   * printed and the process exits with status 1.
   */
  public static void main(String []argv)
    throws Exception
  {
    try {
      ResinArgs args = new ResinArgs(argv);

      final Resin resin = new Resin(new ResinSystem(args.getServerId()), args,
                                    args.getClusterSystemKey());

      resin.start();

      // The hook is how the system gets stopped, since the main thread never returns from its join
      // on itself.
      Runtime.getRuntime().addShutdownHook(new Thread() {
          public void run()
          {
            resin.getResinSystem().stop();
          }
        });

      // the server runs until the process is stopped
      Thread.currentThread().join();
    } catch (ConfigException e) {
      System.err.println(e.getMessage());
      // Only ConfigException becomes exit status 1; any other exception propagates out of main.
      System.exit(1);
    }
  }

  public static Resin getCurrent()
  {
    return _resinLocal.get();
  }

  /**
   * Checks the licence with the delegate, then registers the services in the order the delegate
   * needs them and starts the system.
   */
  public void start()
    throws Exception
  {
    Thread thread = Thread.currentThread();
    ClassLoader oldLoader = thread.getContextClassLoader();

    try {
      // The start runs under the system's class loader, which EnvironmentLocal lookups such as
      // getCurrent use; the caller's loader is restored in finally even when the start throws.
      thread.setContextClassLoader(getClassLoader());

      // The delegate is created first, so a refused licence stops the start before any service is
      // added.
      ResinDelegate delegate = ResinDelegate.create(this);

      RootDirectorySystem.createAndAddService(getServerDataDirectory());
      delegate.addPreTopologyServices();

      CloudSystem cloudSystem = new CloudSystem();
      CloudPod pod = cloudSystem.createCluster(CLUSTER_ID).createPod();

      // An explicit pod lists all its servers; otherwise a non-empty server id becomes the only
      // pod server, at the configured or loopback address and the configured port (6800 by
      // default). An empty id adds no server.
      if (_args.getPod() != null)
        createPodServers(pod, _args.getPod());
      else if (! "".equals(getServerId()))
        pod.createServer(getServerId(), getDynamicServerAddress(), getDynamicServerPort(), false);

      CloudServer selfServer = pod.findServer(getServerId());

      // An id that is not in the pod, the empty id included, is offered to the delegate's join,
      // whose base version returns null.
      if (selfServer == null)
        selfServer = delegate.joinCluster(cloudSystem, new BootClusterConfig(CLUSTER_ID));

      if (selfServer == null)
        throw new ConfigException(L.l("'{0}' is not a server of cluster '{1}'",
                                      getServerId(), CLUSTER_ID));

      // The self server is set before the BAM and network services, which are named after or built
      // from it.
      cloudSystem.setSelfServer(selfServer);

      BamSystem.createAndAddService(ClusterServer.getBamAdminName(selfServer));
      _resinSystem.addService(NetworkClusterSystem.class,
                              delegate.createNetworkSystem(selfServer));
      delegate.createDistCacheService();
      delegate.addServices();
      delegate.createServer();

      _resinSystem.start();

      // Created only after the system has started; until then getRepository and getManagement
      // return null.
      _repository = delegate.createRepository(new RepositorySpi());
      _management = delegate.createResinManagement();

      // Listeners added after start has returned are never called.
      for (ProResinStartupListener listener : _startInfoListeners) {
        listener.onStart(delegate);
      }
    } finally {
      thread.setContextClassLoader(oldLoader);
    }
  }

  /**
   * Adds the servers of the pod setting, "id:address:port,...", in order.
   */
  private void createPodServers(CloudPod pod, String servers)
  {
    for (String server : servers.split(",")) {
      // For "a:host1:6800" the id is "a", the address "host1" and the port 6800; using the last
      // colon lets the address itself contain colons.
      int idEnd = server.indexOf(':');
      int portStart = server.lastIndexOf(':');

      // An empty id, a missing colon, or a single colon with no separate address is rejected; a
      // non-numeric port fails in parsePort.
      if (idEnd <= 0 || portStart == idEnd)
        throw new ConfigException(L.l("'{0}' is not a pod server id:address:port", server));

      pod.createServer(server.substring(0, idEnd), server.substring(idEnd + 1, portStart),
                       ResinArgs.parsePort("-pod", server.substring(portStart + 1)), false);
    }
  }

  public ResinSystem getResinSystem()
  {
    return _resinSystem;
  }

  /**
   * The cluster repository of the started server.
   */
  public AbstractRepository getRepository()
  {
    return _repository;
  }

  public Management getManagement()
  {
    return _management;
  }

  public ClassLoader getClassLoader()
  {
    return _resinSystem.getClassLoader();
  }

  public ResinArgs getArgs()
  {
    return _args;
  }

  public String getClusterSystemKey()
  {
    return _clusterSystemKey;
  }

  public String getServerId()
  {
    return _args.getServerId();
  }

  public String getDisplayServerId()
  {
    // An empty id is shown as "default", as in toString.
    return "".equals(getServerId()) ? "default" : getServerId();
  }

  /**
   * The configured address of the server, or null.
   */
  public String getServerAddress()
  {
    return _args.getAddress();
  }

  /**
   * The server's cluster address: the configured one, else loopback.
   */
  public String getDynamicServerAddress()
  {
    String address = getServerAddress();

    return address != null ? address : InetAddress.getLoopbackAddress().getHostAddress();
  }

  public int getDynamicServerPort()
  {
    return _args.getPort();
  }

  public boolean isWatchdog()
  {
    return false;
  }

  public Path getRootDirectory()
  {
    return Vfs.lookup(_args.getRootDirectory());
  }

  public Path getServerDataDirectory()
  {
    String dir = _args.getDataDirectory();

    // Relative to the root directory (default ".") unless -data-directory names one.
    return dir != null ? Vfs.lookup(dir) : getRootDirectory().lookup("data");
  }

  public Path getConfDirectory()
  {
    String dir = _args.getConfDirectory();

    return dir != null ? Vfs.lookup(dir) : getRootDirectory().lookup("conf");
  }

  /**
   * The licence directory of the settings, or null.
   */
  public Path getLicenseDirectory()
  {
    String dir = _args.getLicenseDirectory();

    return dir != null ? Vfs.lookup(dir) : null;
  }

  public void addStartInfoListener(ProResinStartupListener listener)
  {
    _startInfoListeners.add(listener);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getDisplayServerId() + "]";
  }
}
