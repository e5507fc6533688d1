// Stand-in for the host server's persistent log system; only the start past the licence
// registers it.
package com.caucho.env.log;

import com.caucho.env.service.ResinSystem;

public class ProLogSystem extends LogSystem
{
  public static LogSystem createAndAddService()
  {
    ResinSystem system = preCreate(LogSystem.class);

    ProLogSystem service = new ProLogSystem();
    system.addService(LogSystem.class, service);

    return service;
  }
}
