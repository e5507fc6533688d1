package com.caucho.license;

import com.caucho.jmx.Jmx;
import com.caucho.management.server.LicenseMXBean;
import com.caucho.management.server.LicenseStoreMXBean;

/**
 * Management bean of the license store, registered as resin:type=LicenseStore.
 */
public class LicenseStoreAdmin implements LicenseStoreMXBean
{
  private final LicenseCheckImpl _licenseCheck;

  public LicenseStoreAdmin(LicenseCheckImpl licenseCheck)
  {
    _licenseCheck = licenseCheck;

    // Registration runs in the constructor, so every instance registers itself under the same
    // fixed name.
    Jmx.registerGlobal(this, "resin:type=LicenseStore");
  }

  /**
   * Returns the valid license that expires last, or null without one.
   */
  @Override
  public LicenseMXBean getLongestLicense()
  {
    LicenseWrapper longest = null;

    // The strict comparison keeps the first of several licenses with equal expire dates, and an
    // empty collection gives null.
    for (LicenseWrapper license : _licenseCheck.getLicenses()) {
      if (longest == null
          || longest.getLicense().getExpireDate() < license.getLicense().getExpireDate())
        longest = license;
    }

    return longest;
  }
}
