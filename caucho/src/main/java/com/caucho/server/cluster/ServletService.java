// Stand-in for the host server's servlet server. It lives beside the program because it is made
// from the program's Resin, which the stand-ins in stubs/ cannot name. The current one is the one
// made for the server of the thread's context class loader.
package com.caucho.server.cluster;

import com.caucho.loader.EnvironmentLocal;
import com.caucho.server.resin.Resin;

public class ServletService
{
  private static final EnvironmentLocal<ServletService> _serverLocal
    = new EnvironmentLocal<ServletService>();

  private final Resin _resin;

  protected ServletService(Resin resin)
  {
    _resin = resin;

    // Registered under the resin system's class loader from the constructor, so getCurrent can see
    // this instance before a subclass constructor has finished.
    _serverLocal.set(this, resin.getResinSystem().getClassLoader());
  }

  public static ServletService getCurrent()
  {
    return _serverLocal.get();
  }

  protected Resin getResin()
  {
    return _resin;
  }
}
