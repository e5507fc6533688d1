// Stand-in for the host server's persistent statistics system; only the start past the licence
// registers it.
package com.caucho.server.admin;

import com.caucho.env.service.ResinSystem;

public class ProStatSystem extends StatSystem
{
  public static StatSystem createAndAddService()
  {
    ResinSystem system = preCreate(StatSystem.class);

    ProStatSystem service = new ProStatSystem();
    system.addService(StatSystem.class, service);

    return service;
  }
}
