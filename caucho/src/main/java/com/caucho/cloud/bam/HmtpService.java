/*
 * Registers the cross-cluster HMTP subsystem. At construction it builds a ProDomainManager for the
 * local server over the BAM broker and installs it as the BamSystem's domain manager, and on stop
 * it closes that manager.
 */
package com.caucho.cloud.bam;

import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.util.L10N;

/**
 * The HMTP service brings the cross cluster communications into the
 * BamSystem.
 */
public class HmtpService 
  extends AbstractResinSubSystem
{
  private static final L10N L = new L10N(HmtpService.class);

  /**
   * Value returned by getStartPriority, used to order this subsystem's start among the others.
   */
  public static final int START_PRIORITY = 43;
  
  private ProDomainManager _hmtpDomainManager;
  
  public HmtpService(CloudServer selfServer)
  {
    // The BamSystem must already exist in this environment; otherwise construction fails with
    // IllegalStateException before any manager is built.
    BamSystem bamService = BamSystem.getCurrent();
    
    if (bamService == null) {
      throw new IllegalStateException(L.l("{0} requires an active {1}",
                                          getClass().getSimpleName(),
                                          BamSystem.class.getSimpleName()));
    }
    
    _hmtpDomainManager 
      = new ProDomainManager(selfServer, bamService.getBroker());
    bamService.setDomainManager(_hmtpDomainManager);
  }

  public static HmtpService createAndAddService(CloudServer cloudServer)
  {
    ResinSystem system = preCreate(HmtpService.class);
    
    HmtpService service = new HmtpService(cloudServer);
    
    system.addService(HmtpService.class, service);
    
    return service;
  }
  
  public static HmtpService getCurrent()
  {
    return ResinSystem.getCurrentService(HmtpService.class);
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }
  
  @Override
  public void stop()
  {
    _hmtpDomainManager.close();
  }
}
