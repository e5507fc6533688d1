/*
 * Shows one license's description and expiry date to management, with a message that tells whether
 * it has expired.
 */
package com.caucho.license;

import com.caucho.management.server.LicenseMXBean;
import com.caucho.util.CurrentTime;
import com.caucho.util.QDate;

import java.util.Date;

/**
 * Management view of one license.
 */
public class LicenseWrapper implements LicenseMXBean
{
  private final LicenseImpl _license;

  public LicenseWrapper(LicenseImpl license)
  {
    _license = license;
  }

  public LicenseImpl getLicense()
  {
    return _license;
  }

  @Override
  public String getDescription()
  {
    return _license.getDescription();
  }

  @Override
  public Date getExpireDate()
  {
    return new Date(_license.getExpireDate());
  }

  @Override
  public String getExpireMessage()
  {
    // The expiry time in milliseconds is formatted as a local year-month-day date.
    String date = QDate.formatLocal(_license.getExpireDate(), "%Y-%m-%d");

    // Only a time strictly before now counts as expired. An expiry exactly at now still reads
    // "expires".
    if (_license.getExpireDate() < CurrentTime.getCurrentTime())
      return "expired " + date;
    else
      return "expires " + date;
  }
}
