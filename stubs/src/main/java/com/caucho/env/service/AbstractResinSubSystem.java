// Stand-in for the host server's service base: a service of the current ResinSystem, started
// in priority order.
package com.caucho.env.service;

public abstract class AbstractResinSubSystem
{
  public static final int START_PRIORITY_DEFAULT = 50;

  /**
   * Returns the current system, into which the caller is about to add a service of the class.
   */
  protected static ResinSystem preCreate(Class<?> serviceClass)
  {
    ResinSystem system = ResinSystem.getCurrent();

    if (system == null)
      throw new IllegalStateException(serviceClass.getSimpleName()
                                      + " must be created in an active ResinSystem");

    if (system.getService(serviceClass) != null)
      throw new IllegalStateException(serviceClass.getSimpleName()
                                      + " is already a service of " + system);

    return system;
  }

  public int getStartPriority()
  {
    return START_PRIORITY_DEFAULT;
  }

  public void start()
    throws Exception
  {
  }

  public void stop()
    throws Exception
  {
  }
}
