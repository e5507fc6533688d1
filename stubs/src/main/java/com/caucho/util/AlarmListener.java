// Stand-in for the host server's alarm listener: told when its alarm's delay has passed.
package com.caucho.util;

public interface AlarmListener
{
  void handleAlarm(Alarm alarm);
}
