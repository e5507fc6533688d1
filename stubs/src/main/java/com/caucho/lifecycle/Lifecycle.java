// Stand-in for the host's lifecycle: a component's state (new, starting, active, error, stopping,
// destroyed) and the transitions its owner asks for.
package com.caucho.lifecycle;

public class Lifecycle
{
  private static final int NEW = 0;
  private static final int STARTING = 1;
  private static final int ACTIVE = 2;
  private static final int ERROR = 3;
  private static final int STOPPING = 4;
  private static final int DESTROYED = 5;

  private volatile int _state = NEW;

  public synchronized boolean toStarting()
  {
    return to(NEW, NEW, STARTING);
  }

  public synchronized boolean toActive()
  {
    return to(STARTING, STARTING, ACTIVE);
  }

  public synchronized void toError()
  {
    to(NEW, ERROR, ERROR);
  }

  /**
   * From starting, active or error; false when not started or already stopping.
   */
  public synchronized boolean toStopping()
  {
    return to(STARTING, ERROR, STOPPING);
  }

  public synchronized void toDestroy()
  {
    to(NEW, STOPPING, DESTROYED);
  }

  public boolean isActive()
  {
    return _state == ACTIVE;
  }

  public boolean isDestroyed()
  {
    return _state == DESTROYED;
  }

  /**
   * Waits while starting, at most the timeout in milliseconds.
   */
  public synchronized void waitForActive(long timeout)
  {
    long expire = System.currentTimeMillis() + timeout;
    long delta;

    while (_state == STARTING && (delta = expire - System.currentTimeMillis()) > 0) {
      try {
        wait(delta);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private boolean to(int min, int max, int state)
  {
    if (_state < min || max < _state)
      return false;

    _state = state;
    notifyAll();

    return true;
  }
}
