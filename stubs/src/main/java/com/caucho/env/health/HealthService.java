// Stand-in for the host server's health check service; only the start past the licence registers it.
package com.caucho.env.health;

import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

public class HealthService extends AbstractResinSubSystem
{
  public static HealthService createAndAddService()
  {
    ResinSystem system = preCreate(HealthService.class);

    HealthService service = new HealthService();
    system.addService(HealthService.class, service);

    return service;
  }
}
