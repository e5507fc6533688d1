/*
 * Health check that warns when the license returned by the global license store's
 * getLongestLicense is close to expiring. After a warning it reports OK for one day without
 * looking again, a missing license counts as OK, and any exception becomes an UNKNOWN result
 * carrying that exception.
 */
package com.caucho.license;

import com.caucho.config.types.Period;
import com.caucho.env.health.HealthCheckResult;
import com.caucho.env.health.HealthStatus;
import com.caucho.health.check.AbstractHealthCheck;
import com.caucho.jmx.Jmx;
import com.caucho.management.server.LicenseMXBean;
import com.caucho.management.server.LicenseStoreMXBean;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;

/**
 * Reports when the license nearly expires.
 */
public class LicenseHealthCheckImpl extends AbstractHealthCheck
{
  private static final L10N L = new L10N(LicenseHealthCheckImpl.class);
  
  private static final long DAY = 24 * 3600 * 1000L;
  
  private long _warningPeriod = 30 * DAY;
  private long _lastWarning;
  
  public LicenseHealthCheckImpl()
  {
    // Logging period starts at one day; checkHealth drops it to zero once the license has expired.
    setLogPeriod(new Period(DAY));
  }
  
  /**
   * Sets the warning period
   */
  public void setWarningPeriod(long warningPeriod)
  {
    _warningPeriod = warningPeriod;
  }
  
  /**
   * Returns the warning period
   */
  public long getWarningPeriod()
  {
    return _warningPeriod;
  }

  /**
   * Checks the license status.
   */
  @Override
  public HealthCheckResult checkHealth()
  {
    try {
      long now = CurrentTime.getCurrentTime();
    
      // For example, a warning at time T suppresses further checks until T plus 86,400,000 ms;
      // _lastWarning starts at zero, so the first call goes on to the lookup.
      if (now < _lastWarning + DAY) {
        return new HealthCheckResult(HealthStatus.OK);
      }
    
      LicenseStoreMXBean licenseStore
        = (LicenseStoreMXBean) Jmx.findGlobal("resin:type=LicenseStore");
      
      LicenseMXBean license = licenseStore.getLongestLicense();
    
      if (license == null) {
        // no license - unlimited
        return new HealthCheckResult(HealthStatus.OK);
      }
      
      // Negative once the expire date has passed.
      long timeRemaining = license.getExpireDate().getTime() - now;
      
      if (timeRemaining < 0)
        setLogPeriod(new Period(0)); // expired license
    
      // With the default 30-day period, a license 10 days from expiry warns, and an expired one,
      // with negative time remaining, also warns.
      if (timeRemaining <= _warningPeriod) {
        _lastWarning = now;
        
        return new HealthCheckResult(HealthStatus.WARNING,
                                     L.l("{0}, {1}\n See http://www.vendor.example/resin/sales for purchasing information.",
                                         license.getDescription(),
                                         license.getExpireMessage()));
      }
    
      return new HealthCheckResult(HealthStatus.OK);
    } catch (Exception e) {
      HealthCheckResult result = new HealthCheckResult(HealthStatus.UNKNOWN, e.toString());
      
      result.setException(e);
      
      return result;
    }
  }
  
  
}
