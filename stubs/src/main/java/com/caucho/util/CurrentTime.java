// Stand-in for the host server's clock: the system clock, never in test mode.
package com.caucho.util;

public class CurrentTime
{
  public static long getCurrentTime()
  {
    return System.currentTimeMillis();
  }

  public static long getCurrentTimeActual()
  {
    return System.currentTimeMillis();
  }

  public static boolean isTest()
  {
    return false;
  }
}
