// Stand-in for the host server's cluster licence service; only the start past the licence registers it.
package com.caucho.cloud.license;

import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

public class LicenseSystem extends AbstractResinSubSystem
{
  public static LicenseSystem createAndAddService()
  {
    ResinSystem system = preCreate(LicenseSystem.class);

    LicenseSystem service = new LicenseSystem();
    system.addService(LicenseSystem.class, service);

    return service;
  }
}
