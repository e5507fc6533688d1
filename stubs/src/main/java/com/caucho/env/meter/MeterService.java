// Stand-in for the host's meter service: makes the meters that count a server's activity.
package com.caucho.env.meter;

public class MeterService
{
  public static ActiveMeter createActiveMeter(String name)
  {
    return new ActiveMeter();
  }
}
