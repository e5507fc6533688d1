// Stand-in for the host server's management view of one licence.
package com.caucho.management.server;

import java.util.Date;

public interface LicenseMXBean
{
  public String getDescription();

  public Date getExpireDate();

  public String getExpireMessage();
}
