// Stand-in for the host server's heap summary: the JVM's memory use, logged.
package com.caucho.profile;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HeapDump
{
  public static boolean isAvailable()
  {
    return true;
  }

  public static HeapDump create()
  {
    return new HeapDump();
  }

  public void logHeapDump(Logger log, Level level)
  {
    Runtime runtime = Runtime.getRuntime();

    log.log(level, "heap used " + (runtime.totalMemory() - runtime.freeMemory())
                   + " of " + runtime.maxMemory());
  }
}
