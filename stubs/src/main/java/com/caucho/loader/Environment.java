// Stand-in for the host server's environment: the name of the current one, the id of the
// current server system.
package com.caucho.loader;

import com.caucho.env.service.ResinSystem;

public class Environment
{
  public static String getEnvironmentName()
  {
    ResinSystem system = ResinSystem.getCurrent();

    return system != null ? "system:" + system.getId() : "";
  }
}
