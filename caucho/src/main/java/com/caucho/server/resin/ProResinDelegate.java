/*
 * Supplies the professional variants of Resin's startup pieces: the constructor loads licenses
 * under Resin's class loader and prepares heap-dump support, the factory overrides return
 * professional management, stat, log, repository, network, cache, load-balance and servlet
 * services, and the service hooks register cloud services around the base ones. A dynamic server
 * joins its home cluster by contacting up to three servers of the first pod through the elastic
 * join protocol, and loadDynamicServer has such a server confirm a dynamic server's address and
 * port.
 */
package com.caucho.server.resin;

import com.caucho.bam.NotAuthorizedException;
import com.caucho.bam.ServiceUnavailableException;
import com.caucho.cloud.bam.HmtpService;
import com.caucho.cloud.elastic.ElasticCloudClient;
import com.caucho.cloud.elastic.ElasticCloudSystem;
import com.caucho.cloud.elastic.JoinResult;
import com.caucho.cloud.elastic.ScalingPod;
import com.caucho.cloud.globalcache.GlobalCacheSystem;
import com.caucho.cloud.heartbeat.HeartbeatSystem;
import com.caucho.cloud.license.LicenseSystem;
import com.caucho.cloud.loadbalance.LoadBalanceFactory;
import com.caucho.cloud.loadbalance.ProLoadBalanceFactory;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkAddressResult;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.network.ProNetworkClusterSystem;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.config.ConfigException;
import com.caucho.distcache.cluster.ClusterCacheSystem;
import com.caucho.env.health.HealthService;
import com.caucho.env.log.LogSystem;
import com.caucho.env.log.ProLogSystem;
import com.caucho.env.repository.AbstractRepository;
import com.caucho.env.repository.RepositorySpi;
import com.caucho.env.service.ResinSystem;
import com.caucho.env.service.RootDirectorySystem;
import com.caucho.jms.cluster.MessageSystem;
import com.caucho.jmx.Jmx;
import com.caucho.license.LicenseCheck;
import com.caucho.license.LicenseCheckImpl;
import com.caucho.license.LicenseStoreAdmin;
import com.caucho.network.balance.ClientSocketFactory;
import com.caucho.network.listen.ProSocketPollService;
import com.caucho.profile.HeapDump;
import com.caucho.server.admin.Management;
import com.caucho.server.admin.ProManagement;
import com.caucho.server.admin.ProStatSystem;
import com.caucho.server.admin.StatProbeManager;
import com.caucho.server.admin.StatSystem;
import com.caucho.server.cluster.ClusterPod;
import com.caucho.server.cluster.DynamicServerQuery;
import com.caucho.server.cluster.DynamicServerResult;
import com.caucho.server.cluster.HmuxClient;
import com.caucho.server.cluster.ProServer;
import com.caucho.server.cluster.ServletService;
import com.caucho.server.distcache.DistCacheSystem;
import com.caucho.server.repository.ClusterRepository;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;
import com.caucho.util.ThreadDump;
import com.caucho.vfs.Path;
import com.caucho.vfs.Vfs;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Real implementation of the Resin main class.  ProResinDelegate uses
 * the new <code>com.caucho.cloud</code> packages.
 */
public class ProResinDelegate extends ResinDelegate
{
  private static L10N L = new L10N(ProResinDelegate.class);
  private static Logger log
    = Logger.getLogger(ProResinDelegate.class.getName());

  /**
   * Text produced by the license check's doLogging during loadLicenses and handed out by
   * getLicenseMessage.
   */
  private String _licenseMessage;
  
  private final StatProbeManager _statProbeManager;
  
  /**
   * Created only when HeapDump.isAvailable() is true; dumpHeapOnExit skips the heap summary while
   * it is null.
   */
  private HeapDump _heapDump;
  
  private MBeanServer _mbeanServer;
  /**
   * Name and signature used to invoke the HotSpot diagnostic dumpHeap(String, boolean) operation;
   * both stay null if building the ObjectName throws.
   */
  private ObjectName _hotSpotName;
  private String []_heapDumpArgs;
  
  /**
   * Built on the first createResinManagement call and returned on every later call.
   */
  private ProManagement _management;
  
  private LicenseCheck _licenseCheck;

  public ProResinDelegate(Resin resin)
  {
    super(resin);
    
    // Licenses are loaded with Resin's class loader as the context loader; the finally block puts
    // the caller's loader back even when loadLicenses throws its ConfigException.
    Thread thread = Thread.currentThread();
    ClassLoader systemLoader = thread.getContextClassLoader();
    
    try {
      thread.setContextClassLoader(resin.getClassLoader());

      loadLicenses();
    } finally {
      thread.setContextClassLoader(systemLoader);
    }
    
    _statProbeManager = new StatProbeManager();
    
    if (HeapDump.isAvailable())
      _heapDump = HeapDump.create();
    
    _mbeanServer = Jmx.getGlobalMBeanServer();
    
    try {
      _hotSpotName
        = new ObjectName("com.sun.management:type=HotSpotDiagnostic");

      _heapDumpArgs = new String[] { String.class.getName(),
                                     boolean.class.getName() };
    } catch (Exception e) {
      log.log(Level.FINER, e.toString(), e);
    }
  }

  /**
   * Builds the license check, records its store in the inherited _licenseStore field, adds the
   * license directories, keeps the logging message, then calls requireProfessional(1); any
   * exception along the way is rethrown as a ConfigException, so the constructor fails.
   */
  private void loadLicenses()
  {
    try {
      LicenseCheckImpl licenseCheck = new LicenseCheckImpl();
      
      _licenseCheck = licenseCheck;
      _licenseStore = licenseCheck.getLicenseStore();
      
      addLicenses(licenseCheck);
      
      _licenseMessage = _licenseCheck.doLogging();
      
      _licenseCheck.requireProfessional(1);
        
      // force a native JNI initialization if possible
      Vfs.initJNI();

      // Created for its constructor's effect only; the reference is not kept.
      new LicenseStoreAdmin((LicenseCheckImpl) _licenseCheck);
    } catch (Exception e) {
      throw ConfigException.create(e);
    }
  }
  
  /**
   * Adds the license directory from the Resin settings when one is given, also setting it on the
   * check, then the licenses subdirectories of the server data and configuration directories.
   */
  protected void addLicenses(LicenseCheckImpl licenseCheck)
  {
    if (getResin().getLicenseDirectory() != null) {
      addLicense(((Resin) getResin()).getLicenseDirectory());
      licenseCheck.setLicenseDirectory(getResin().getLicenseDirectory());
    }
    
    addLicense(getResin().getServerDataDirectory().lookup("licenses"));
    addLicense(getResin().getConfDirectory().lookup("licenses"));
  }
  
  /**
   * Registers the directory through a fresh LicenseCheckImpl; a failure is logged as a warning and
   * does not stop startup.
   */
  protected void addLicense(Path path)
  {
    File dir = new File(path.getNativePath());

    LicenseCheckImpl check = new LicenseCheckImpl();

    try {
      check.addLicenseDirectory(dir);
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
    }
  }

  protected String getLicenseMessage()
  {
    return _licenseMessage;
  }

  //
  // configuration
  //
  
  @Override
  protected String getResinName()
  {
    return "Resin Professional";
  }

  /**
   * Returns true for the professional version.
   */
  @Override
  public boolean isProfessional()
  {
    return true;
  }
  
  /**
   * Returns the license check.
   */
  @Override
  public LicenseCheck getLicenseCheck()
  {
    return _licenseCheck;
  }
  
  /**
   * Creates the Professional Resin management interface.
   */
  @Override
  public Management createResinManagement()
  {
    if (_management == null) {
      _management  = new ProManagement();
      
      _management.setResin(getResin());
    }
    
    return _management;
  }
  
  /**
   * Creates the Professional Resin stat system.
   */
  @Override
  public StatSystem createStatSystem()
  {
    // Reuses a StatSystem already registered in the current ResinSystem, so repeated calls yield
    // the same service rather than a second one.
    StatSystem statSystem
      = ResinSystem.getCurrentService(StatSystem.class);
    
    if (statSystem == null)
      statSystem = ProStatSystem.createAndAddService();
    
    return statSystem;
  }
  
  /**
   * Creates the Resin professional log system
   */
  @Override
  public LogSystem createLogSystem()
  {
    // Same reuse rule as createStatSystem: a LogSystem is created and added only when none is
    // registered.
    LogSystem logSystem = ResinSystem.getCurrentService(LogSystem.class);
    
    if (logSystem == null)
      logSystem = ProLogSystem.createAndAddService();
    
    return logSystem;
  }

  @Override
  public AbstractRepository createRepository(RepositorySpi localRepository)
  {
    return new ClusterRepository(localRepository);
  }
  
  /**
   * Creates the Professional Resin server network service.
   */
  @Override
  protected NetworkClusterSystem createNetworkSystem(CloudServer selfServer)
  {
    return new ProNetworkClusterSystem(selfServer);
  }

  /**
   * Creates the Professional Resin distributed cache system.
   */
  @Override
  protected DistCacheSystem createDistCacheService()
  {
    // The cluster cache system returns a cluster-enabled distcache manager.
    return ClusterCacheSystem.createAndAddService();
  }

  public StatProbeManager getStatProbeManager()
  {
    return _statProbeManager;
  }

  /**
   * Dynamically join the cluster if necessary.
   */
  @Override
  protected CloudServer joinCluster(CloudSystem cloudSystem,
                                    BootClusterConfig boot)
  {
    // A missing home-cluster id, or a cluster with no pods, leaves nothing to join and null is
    // returned; an id that names no cluster is a configuration error.
    String homeClusterId = boot.getId();
    
    if (homeClusterId == null)
      return null;

    CloudCluster cluster = cloudSystem.findCluster(homeClusterId);

    if (cluster == null) {
      throw new ConfigException(L.l("'{0}' is an unknown cluster in home-cluster", 
                                    homeClusterId));
    }
    
    if (cluster.getPodList().length == 0)
      return null;
    
    CloudPod pod = cluster.getPodList()[0];
    
    // try to join the triad, roughly in priority order.
    
    CloudServer []serverList = pod.getServerList();

    // Tries the first three servers of the first pod in order and stops at the first successful
    // join; with two servers only indices 0 and 1 are tried, with five only 0 to 2.
    for (int i = 0; i < 3 && i < serverList.length; i++) {
      if (joinCluster(serverList[i])) {
        return pod.findServer(getResin().getServerId());
      }
    }
    
    return null;
  }

  /**
   * Joins the cluster using the elastic join protocol
   */
  private boolean joinCluster(CloudServer triadServer)
  {
    // Returns true when the elastic join succeeded through this server and false on a recoverable
    // failure, letting the caller try the next one; configuration, authorization and availability
    // errors propagate and end the whole join.
    if (triadServer == null)
      return false;
    
    Resin resin = getResin();
    
    ElasticCloudClient cloudClient = null;
  
    try {
      NetworkAddressResult result = findLocalAddress(triadServer);

      // Without an address for the triad server no connection is possible, so this is a
      // configuration error rather than a retryable failure.
      if (result == null) {
        throw new ConfigException(L.l("{0} cannot find the server port, possibly due to a misconfigured http/https", 
                                      triadServer));
      }

      String triadAddress = result.getAddress();
      int triadPort = result.getPort();

      cloudClient = new ElasticCloudClient(triadAddress, triadPort);
      
      String triadUser = resin.getArgs().getUser();
      String triadPassword = resin.getArgs().getPassword();

      // With no password argument, the cluster system key serves as the credential.
      if (triadPassword == null)
        triadPassword = resin.getClusterSystemKey();

      cloudClient.connect(triadUser, triadPassword);

      String scalingServerId = resin.getServerId();
      String scalingDisplayId = resin.getDisplayServerId();
      String scalingAddress = resin.getServerAddress();
      int scalingPort = resin.getDynamicServerPort();

      // An explicit server address wins; otherwise the dynamic server address is used.
      if (scalingAddress == null)
        scalingAddress = resin.getDynamicServerAddress();

      if (scalingServerId == null
          || "".equals(scalingServerId)
          || "default".equals(scalingServerId)) {
        // DEBUG
        if (CurrentTime.isTest() && scalingAddress.startsWith("192.168.")) {
          scalingServerId = "dyn-192.168.1.x:" + scalingPort;
        }
        else
          scalingServerId = "dyn-" + scalingAddress + ":" + scalingPort;
      }

      JoinResult joinResult
        = cloudClient.join(scalingServerId, scalingDisplayId,
                           scalingAddress, scalingPort);

      // A null join result counts as a failed attempt on this server.
      if (joinResult == null)
        return false;

      // initialize the triad with the pod configuration
      ScalingPod selfPod = joinResult.getStatus();

      selfPod.update(triadServer.getPod());

      return true;
    } catch (ConfigException e) {
      throw e;
    } catch (NotAuthorizedException e) {
      throw e;
    } catch (ServiceUnavailableException e) {
      throw e;
    } catch (Exception e) {
      // Other failures are logged briefly at WARNING with the stack trace at FINE, and false lets
      // the next triad server be tried.
      log.warning(e.toString());
      
      log.log(Level.FINE, e.toString(), e);

      return false;
    } finally {
      // Closes the client on every path once it was created, including after a rethrown exception.
      if (cloudClient != null)
        cloudClient.close();
    }
  }

  /**
   * Finds the correct server socket address to connect to a dynamic server.
   */
  private NetworkAddressResult findLocalAddress(CloudServer triadServer)
  {
    // An internal triad server is reached over hmux at its configured address and port; an
    // external one needs a join configuration to look up the local socket address.
    if (! triadServer.isExternal())
      return new NetworkAddressResult("hmux", triadServer.getAddress(), triadServer.getPort());
    
    ServerJoinConfig server = new ServerJoinConfig(triadServer);

    NetworkClusterSystem.configServer(server, triadServer);

    NetworkAddressResult result = server.findLocalSocketAddress(triadServer);
    
    if (log.isLoggable(Level.FINE))
      log.fine(this + " find-external-server " + triadServer + " -> " + result);

    return result;
  }
    
  @Override
  protected ClusterServer loadDynamicServer(ClusterPod pod, 
                                            String dynId,
                                            String address, int port)
  {
    // Asks at most the first three servers of the pod, skipping null entries and those without a
    // cluster socket pool. The first usable server decides: a reply that is not a
    // DynamicServerResult, or whose address or port differs from the arguments, throws a
    // ConfigException, and a match registers the server as active in the pod. Once a query is sent
    // the loop never moves on to another server; with no usable server the result is null.
    ClusterServer []servers = pod.getServerList();

    for (int i = 0; i < servers.length && i < 3; i++) {
      ClusterServer tsrv = servers[i];

      if (tsrv == null)
        continue;

      ClientSocketFactory pool = tsrv.getClusterSocketPool();

      if (pool == null)
        continue;
      
      HmuxClient client = new HmuxClient(pool);

      try {
        DynamicServerQuery query = new DynamicServerQuery(dynId);

        Object obj = client.query(null, query);

        if (! (obj instanceof DynamicServerResult)) {
          throw new ConfigException(L.l("dynamic server '{0}' is an unconfigured, because the triad server do not recognize it.  Make sure the server is configured with the triad.",
                                        dynId));
        }
  
        DynamicServerResult result = (DynamicServerResult) obj;
  
        if (! address.equals(result.getAddress())) {
          throw new ConfigException(L.l("dynamic server '{0}' address '{1}' does not match the configured address '{2}'.",
                                        dynId, address, result.getAddress()));
        }
  
        if (port != result.getPort()) {
          throw new ConfigException(L.l("dynamic server '{0}' port '{1}' does not match the configured port '{2}'.",
                                        dynId, port, result.getPort()));
        }
  
        return pod.setActiveDynamicServer(result.getId(),
                                          result.getAddress(),
                                          result.getPort(),
                                          result.getIndex());
      } finally {
        // The HmuxClient is closed whether the query matched, mismatched or threw.
        client.close();
      }
    }

    return null;
  }

  @Override
  protected void validateServerCluster()
  {
  }

  @Override
  public void dumpThreads()
  {
    ThreadDump.create().dumpThreads();
  }

  @Override
  public void dumpHeapOnExit()
  {
    // Writes a heap dump of live objects to resin.hprof in the data directory through the HotSpot
    // diagnostic MBean when both the root directory service and MBean server exist; a failed dump
    // is logged only at FINER, and the HeapDump summary is still logged at SEVERE afterwards.
    RootDirectorySystem rootService
      = getResin().getResinSystem().getService(RootDirectorySystem.class);
    
    if (rootService != null && _mbeanServer != null) {
      try {
        String file = rootService.getDataDirectory().lookup("resin.hprof").getNativePath();
      
        _mbeanServer.invoke(_hotSpotName,
                            "dumpHeap",
                            new Object[] {file, true},
                            _heapDumpArgs);
        
        log.warning("Java Heap dumped to " + file);
      } catch (Exception e) {
        log.log(Level.FINER, e.toString(), e);
      }
    }
      
    if (_heapDump != null)
      _heapDump.logHeapDump(log, Level.SEVERE);
  }
  
  @Override
  protected LoadBalanceFactory createLoadBalanceFactory()
  {
    return new ProLoadBalanceFactory();
  }

  @Override
  protected void addPreTopologyServices()
  {
    // Base pre-topology services come first; the health and socket poll services are added only
    // when this Resin is not the watchdog.
    super.addPreTopologyServices();
    
    if (! getResin().isWatchdog()) {
      HealthService.createAndAddService();
      ProSocketPollService.createAndAddService();
    }
  }

  @Override
  protected void addServices()
  {
    // Cloud services that take this server, then the global cache, elastic cloud and license
    // services, are registered before the base services; the log and stat systems are skipped in
    // test mode, and the startup listener is added last.
    CloudServer selfServer = NetworkClusterSystem.getCurrentSelfServer();

    HmtpService.createAndAddService(selfServer);
    HeartbeatSystem.createAndAddService(selfServer);

    MessageSystem.createAndAddService(selfServer);
    GlobalCacheSystem.createAndAddService();

    ElasticCloudSystem.createAndAddService();
    
    LicenseSystem.createAndAddService();

    // XXX: need to have a way to configure these
    if (! CurrentTime.isTest()) {
      createLogSystem();
      createStatSystem();
    }

    super.addServices();

    getResin().addStartInfoListener(new ProResinStartupListener());
  }

  @Override
  protected ServletService createServer()
  {
    return new ProServer(getResin());
  }
}
