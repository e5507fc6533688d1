/*
 * Registers a per-system scaling service that builds its ScalingManager only when start() runs and
 * closes it on stop(). A createActor() request is remembered in a flag, so it takes effect whether
 * it comes before start (applied when the manager is built) or after (applied to the existing
 * manager).
 */
package com.caucho.cloud.scaling;

import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

public class ScalingSystem extends AbstractResinSubSystem
{
  public static final int START_PRIORITY = 46;

  private boolean _isClosed;

  private ScalingManager _manager;
  
  private boolean _isCreateActor;

  private ScalingSystem()
  {
  }
    
  public static ScalingSystem getCurrent()
  {
    return ResinSystem.getCurrentService(ScalingSystem.class);
  }
    
  public static ScalingSystem createAndAddService()
  {
    ResinSystem system = preCreate(ScalingSystem.class);

    ScalingSystem service 
      = new ScalingSystem();
    
    system.addService(ScalingSystem.class, service);
    
    return service;
  }
  
  public boolean isClosed()
  {
    return _isClosed;
  }
    
  public ScalingManager getManager()
  {
    return _manager;
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }
  
  @Override
  public void start()
  {
    _manager = new ScalingManager(this);
    
    if (_isCreateActor) {
      _manager.createActor();
    }
  }

  @Override
  public void stop()
  {
    _isClosed = true;

    _manager.close();
  }

  public void createActor()
  {
    _isCreateActor = true;
    
    // The field is read once into a local, so the null check and the call use the same manager;
    // before start() the flag alone carries the request.
    ScalingManager manager = _manager;
    
    if (manager != null) {
      manager.createActor();
    }
  }
}
