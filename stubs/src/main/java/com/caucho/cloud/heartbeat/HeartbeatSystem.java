// Stand-in for the host server's heartbeat service; only the start past the licence registers it.
package com.caucho.cloud.heartbeat;

import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

public class HeartbeatSystem extends AbstractResinSubSystem
{
  public static HeartbeatSystem createAndAddService(CloudServer selfServer)
  {
    ResinSystem system = preCreate(HeartbeatSystem.class);

    HeartbeatSystem service = new HeartbeatSystem();
    system.addService(HeartbeatSystem.class, service);

    return service;
  }
}
