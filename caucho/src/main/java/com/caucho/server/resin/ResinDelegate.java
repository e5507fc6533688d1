/*
 * Base of the edition-specific part of the start. create loads the edition class by name and
 * builds it with the Resin. Resin.start then calls the hooks in order: addPreTopologyServices,
 * joinCluster, createNetworkSystem, createDistCacheService, addServices, createServer,
 * createRepository and createResinManagement. The base versions add only the security service and
 * join nothing; createRepository, createDistCacheService and createServer must come from the
 * subclass.
 */
package com.caucho.server.resin;

import com.caucho.cloud.loadbalance.LoadBalanceFactory;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.security.SecurityService;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.config.ConfigException;
import com.caucho.env.log.LogSystem;
import com.caucho.env.repository.AbstractRepository;
import com.caucho.env.repository.RepositorySpi;
import com.caucho.license.LicenseCheck;
import com.caucho.license.ProLicenseStore;
import com.caucho.server.admin.Management;
import com.caucho.server.admin.StatSystem;
import com.caucho.server.cluster.ClusterPod;
import com.caucho.server.cluster.ServletService;
import com.caucho.server.distcache.DistCacheSystem;
import com.caucho.util.L10N;

import java.lang.reflect.InvocationTargetException;

/**
 * What the edition of the server adds to the start: its services, topology join and licence.
 * The edition is com.caucho.server.resin.ProResinDelegate, whose constructor checks the licence.
 */
public abstract class ResinDelegate
{
  private static final L10N L = new L10N(ResinDelegate.class);

  private final Resin _resin;

  protected ProLicenseStore _licenseStore;

  protected ResinDelegate(Resin resin)
  {
    _resin = resin;
  }

  /**
   * Loads the edition's delegate; a refused licence is thrown as its ConfigException.
   */
  public static ResinDelegate create(Resin resin)
  {
    try {
      Class<?> cl = Class.forName("com.caucho.server.resin.ProResinDelegate");

      // Reflection wraps a constructor's exception in InvocationTargetException; unwrapping it
      // keeps a licence refusal's own message, which main prints.
      return (ResinDelegate) cl.getConstructor(Resin.class).newInstance(resin);
    } catch (InvocationTargetException e) {
      throw ConfigException.create(e.getCause());
    } catch (Exception e) {
      // Any other failure, such as a missing class or constructor, becomes a ConfigException that
      // names the server.
      throw ConfigException.create(L.l("{0} cannot load the server delegate", resin), e);
    }
  }

  public Resin getResin()
  {
    return _resin;
  }

  protected String getResinName()
  {
    return getClass().getSimpleName();
  }

  public boolean isProfessional()
  {
    return false;
  }

  public LicenseCheck getLicenseCheck()
  {
    return null;
  }

  public Management createResinManagement()
  {
    Management management = new Management();

    // Each call makes a new Management tied to this delegate's Resin.
    management.setResin(_resin);

    return management;
  }

  public StatSystem createStatSystem()
  {
    return null;
  }

  public LogSystem createLogSystem()
  {
    return null;
  }

  public abstract AbstractRepository createRepository(RepositorySpi localRepository);

  protected NetworkClusterSystem createNetworkSystem(CloudServer selfServer)
  {
    return new NetworkClusterSystem(selfServer);
  }

  protected abstract DistCacheSystem createDistCacheService();

  /**
   * The server that is not in the topology joins none.
   */
  protected CloudServer joinCluster(CloudSystem cloudSystem, BootClusterConfig boot)
  {
    // Returning null makes Resin.start fail with the not-a-server error when the id is not in the
    // pod.
    return null;
  }

  protected ClusterServer loadDynamicServer(ClusterPod pod, String dynId,
                                            String address, int port)
  {
    return null;
  }

  protected void validateServerCluster()
  {
  }

  public void dumpThreads()
  {
  }

  public void dumpHeapOnExit()
  {
  }

  protected LoadBalanceFactory createLoadBalanceFactory()
  {
    return new LoadBalanceFactory();
  }

  /**
   * Services that come before the server knows its place in the topology.
   */
  protected void addPreTopologyServices()
  {
    // Can come before the topology because it needs only the cluster system key, which is null
    // when -cluster-system-key is not given.
    SecurityService.createAndAddService(_resin.getClusterSystemKey());
  }

  protected void addServices()
  {
  }

  /**
   * Resin.start ignores the returned service; a ServletService registers itself for getCurrent in
   * its own constructor.
   */
  protected abstract ServletService createServer();

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _resin.getServerId() + "]";
  }
}
