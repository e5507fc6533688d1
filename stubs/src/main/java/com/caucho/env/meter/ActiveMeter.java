// Stand-in for the host's active meter: counts the activities started and not yet ended.
package com.caucho.env.meter;

import java.util.concurrent.atomic.AtomicInteger;

public class ActiveMeter
{
  private final AtomicInteger _activeCount = new AtomicInteger();

  public void start()
  {
    _activeCount.incrementAndGet();
  }

  public void end()
  {
    _activeCount.decrementAndGet();
  }
}
