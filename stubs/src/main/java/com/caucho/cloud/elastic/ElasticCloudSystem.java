// Stand-in for the host server's elastic join service; only the start past the licence registers it.
package com.caucho.cloud.elastic;

import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

public class ElasticCloudSystem extends AbstractResinSubSystem
{
  public static ElasticCloudSystem createAndAddService()
  {
    ResinSystem system = preCreate(ElasticCloudSystem.class);

    ElasticCloudSystem service = new ElasticCloudSystem();
    system.addService(ElasticCloudSystem.class, service);

    return service;
  }
}
