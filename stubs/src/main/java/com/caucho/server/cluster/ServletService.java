// Stand-in for the host server's servlet server: the current one is the one made in the
// environment of the thread's context class loader.
package com.caucho.server.cluster;

import com.caucho.loader.EnvironmentLocal;

public class ServletService
{
  private static final EnvironmentLocal<ServletService> _serverLocal
    = new EnvironmentLocal<ServletService>();

  protected ServletService()
  {
    _serverLocal.set(this);
  }

  public static ServletService getCurrent()
  {
    return _serverLocal.get();
  }
}
