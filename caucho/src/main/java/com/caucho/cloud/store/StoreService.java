/*
 * Registers a store subsystem with the current ResinSystem so it can be looked up later. Its start
 * and stop hooks do nothing, so only its start priority of 44 places it among the other
 * subsystems.
 */
package com.caucho.cloud.store;

import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

/**
 * The StoreService subsystem.
 */
public class StoreService extends AbstractResinSubSystem
{
  public final static int START_PRIORITY = 44;
  
  public static StoreService createAndAddService()
  {
    ResinSystem system = preCreate(StoreService.class);

    StoreService storeService = new StoreService();
    
    // It is registered under its own class, which is the key getCurrent uses.
    system.addService(StoreService.class, storeService);
    
    return storeService;
  }
  
  public static StoreService getCurrent()
  {
    return ResinSystem.getCurrentService(StoreService.class);
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }

  @Override
  public void start()
  {
  }

  @Override
  public void stop()
  {
  }
}
