// Stand-in for the host server's management registry: beans registered and found by name.
package com.caucho.jmx;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;

public class Jmx
{
  private static final ConcurrentHashMap<String,Object> _globalMap
    = new ConcurrentHashMap<String,Object>();

  public static void registerGlobal(Object bean, String name)
  {
    _globalMap.put(name, bean);
  }

  public static Object findGlobal(String name)
  {
    return _globalMap.get(name);
  }

  /**
   * The JVM's own MBean server.
   */
  public static MBeanServer getGlobalMBeanServer()
  {
    return ManagementFactory.getPlatformMBeanServer();
  }
}
