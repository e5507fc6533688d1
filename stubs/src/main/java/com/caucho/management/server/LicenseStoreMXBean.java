// Stand-in for the host server's management view of the licence store.
package com.caucho.management.server;

public interface LicenseStoreMXBean
{
  public LicenseMXBean getLongestLicense();
}
