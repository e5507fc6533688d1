// Stand-in for the host server's per-server system: one server with its own id, environment
// class loader and services; the current one is the one of the thread's context class loader.
package com.caucho.env.service;

import com.caucho.loader.EnvironmentLocal;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResinSystem
{
  private static final Logger log = Logger.getLogger(ResinSystem.class.getName());

  private static final EnvironmentLocal<ResinSystem> _systemLocal
    = new EnvironmentLocal<ResinSystem>();

  private final String _id;
  private final ClassLoader _classLoader;

  private final LinkedHashMap<Class<?>,AbstractResinSubSystem> _serviceMap
    = new LinkedHashMap<Class<?>,AbstractResinSubSystem>();

  private volatile boolean _isActive;

  public ResinSystem(String id)
  {
    _id = id;

    ClassLoader parent = Thread.currentThread().getContextClassLoader();

    // An empty URLClassLoader stands in here for Resin's environment class loader, so it adds no
    // classes or resources of its own. It serves only as the key under which this system is stored
    // in the EnvironmentLocal.
    _classLoader = new URLClassLoader(new URL[0], parent);

    _systemLocal.set(this, _classLoader);
  }

  public static ResinSystem getCurrent()
  {
    return _systemLocal.get();
  }

  public static <T> T getCurrentService(Class<T> serviceClass)
  {
    ResinSystem system = getCurrent();

    return system != null ? system.getService(serviceClass) : null;
  }

  public String getId()
  {
    return _id;
  }

  public ClassLoader getClassLoader()
  {
    return _classLoader;
  }

  public synchronized <T> T getService(Class<T> serviceClass)
  {
    return serviceClass.cast(_serviceMap.get(serviceClass));
  }

  public synchronized <T extends AbstractResinSubSystem> void addService(Class<? super T> api,
                                                                         T service)
  {
    _serviceMap.put(api, service);
  }

  /**
   * Starts the services in start priority order, under this system's class loader.
   */
  public void start()
    throws Exception
  {
    Thread thread = Thread.currentThread();
    ClassLoader oldLoader = thread.getContextClassLoader();

    try {
      thread.setContextClassLoader(_classLoader);

      for (AbstractResinSubSystem service : getServices(false)) {
        service.start();
      }

      _isActive = true;
    } finally {
      thread.setContextClassLoader(oldLoader);
    }
  }

  /**
   * Stops the services in reverse start order; a failing service does not keep the others up.
   */
  public void stop()
  {
    Thread thread = Thread.currentThread();
    ClassLoader oldLoader = thread.getContextClassLoader();

    try {
      thread.setContextClassLoader(_classLoader);

      _isActive = false;

      for (AbstractResinSubSystem service : getServices(true)) {
        try {
          service.stop();
        } catch (Exception e) {
          log.log(Level.WARNING, e.toString(), e);
        }
      }
    } finally {
      thread.setContextClassLoader(oldLoader);
    }
  }

  private synchronized ArrayList<AbstractResinSubSystem> getServices(final boolean isReverse)
  {
    ArrayList<AbstractResinSubSystem> services
      = new ArrayList<AbstractResinSubSystem>(_serviceMap.values());

    Collections.sort(services, new Comparator<AbstractResinSubSystem>() {
        public int compare(AbstractResinSubSystem a, AbstractResinSubSystem b)
        {
          int cmp = Integer.compare(a.getStartPriority(), b.getStartPriority());

          return isReverse ? -cmp : cmp;
        }
      });

    return services;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _id + "]";
  }

  /**
   * True from start() until stop().
   */
  public boolean isActive()
  {
    return _isActive;
  }
}
