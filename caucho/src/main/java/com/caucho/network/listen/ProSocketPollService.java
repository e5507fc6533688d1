/*
 * Registers a socket poll service backed by the native select manager, created on start or on
 * first request.
 */
package com.caucho.network.listen;

import com.caucho.env.service.ResinSystem;

/**
 * Contains the pro-version of the socket poll, which delegates to the native socket service
 */
public class ProSocketPollService
  extends SocketPollService
{
  private JniSelectManager _selectManager;

  public static SocketPollService createAndAddService()
  {
    ResinSystem system = SocketPollService.preCreate(SocketPollService.class);
    
    ProSocketPollService service = new ProSocketPollService();
    
    system.addService(SocketPollService.class, service);
    
    return service;
  }

  public AbstractSelectManager getSelectManager()
  {
    // Creation is tried again on each call while no manager exists.
    if (_selectManager == null) {
      _selectManager = JniSelectManager.create();
    }
    
    return _selectManager;
  }
  
  /**
   * Lifecycle.
   */
  public void start()
  {
    _selectManager = JniSelectManager.create();
  }
}
