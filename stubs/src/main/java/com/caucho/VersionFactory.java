// Stand-in for the host server's version information: the date this build was made, filled in
// by the build (version.properties).
package com.caucho;

import java.io.InputStream;
import java.util.Properties;

public class VersionFactory
{
  public static String getVersionDate()
  {
    Properties props = new Properties();

    try {
      InputStream is = VersionFactory.class.getResourceAsStream("version.properties");

      try {
        props.load(is);
      } finally {
        is.close();
      }
    } catch (Exception e) {
      throw new IllegalStateException("version.properties is missing from the build", e);
    }

    return props.getProperty("version.date");
  }
}
