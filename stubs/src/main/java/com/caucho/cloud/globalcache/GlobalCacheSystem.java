// Stand-in for the host server's global cache across clusters; only the start past the licence registers it.
package com.caucho.cloud.globalcache;

import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

public class GlobalCacheSystem extends AbstractResinSubSystem
{
  public static GlobalCacheSystem createAndAddService()
  {
    ResinSystem system = preCreate(GlobalCacheSystem.class);

    GlobalCacheSystem service = new GlobalCacheSystem();
    system.addService(GlobalCacheSystem.class, service);

    return service;
  }
}
