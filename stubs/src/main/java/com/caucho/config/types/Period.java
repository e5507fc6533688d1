// Stand-in for the host server's time period setting, in milliseconds.
package com.caucho.config.types;

public class Period
{
  private final long _period;

  public Period(long period)
  {
    _period = period;
  }

  public long getPeriod()
  {
    return _period;
  }
}
