package com.caucho.cloud.bam;

import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.hemp.broker.DomainManager;
import com.caucho.hemp.broker.HempBroker;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's messaging system: owns the broker that local actors are registered with.
 */
public class BamSystem extends AbstractResinSubSystem
{
  public static final int START_PRIORITY = 10;

  /**
   * There is one broker per system, built from the constructor's address and never replaced.
   */
  private final HempBroker _broker;

  /**
   * The count is atomic because writes may be counted from many threads.
   */
  private final AtomicLong _externalMessageWriteCount = new AtomicLong();

  public BamSystem(String address)
  {
    _broker = new HempBroker(address);
  }

  /**
   * Creates the system with a broker at the address, the server's bam admin name.
   */
  public static BamSystem createAndAddService(String address)
  {
    ResinSystem system = preCreate(BamSystem.class);

    BamSystem bamSystem = new BamSystem(address);

    system.addService(BamSystem.class, bamSystem);

    return bamSystem;
  }

  public static BamSystem getCurrent()
  {
    // This is the service of the current ResinSystem, as added by createAndAddService.
    return ResinSystem.getCurrentService(BamSystem.class);
  }

  public HempBroker getBroker()
  {
    return _broker;
  }

  /**
   * Addresses the broker cannot find locally are looked up in the domain manager.
   */
  public void setDomainManager(DomainManager domainManager)
  {
    _broker.setDomainManager(domainManager);
  }

  public void addExternalMessageWrite()
  {
    _externalMessageWriteCount.incrementAndGet();
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }
}
