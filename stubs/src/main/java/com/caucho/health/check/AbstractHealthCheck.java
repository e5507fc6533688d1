// Stand-in for the host server's health check base: a check and the period its results are logged at.
package com.caucho.health.check;

import com.caucho.config.types.Period;
import com.caucho.env.health.HealthCheckResult;

public abstract class AbstractHealthCheck
{
  private long _logPeriod;

  public void setLogPeriod(Period period)
  {
    _logPeriod = period.getPeriod();
  }

  public abstract HealthCheckResult checkHealth();
}
