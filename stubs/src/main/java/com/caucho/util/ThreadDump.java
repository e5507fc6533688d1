// Stand-in for the host server's thread dump: the JVM's threads and stacks, logged.
package com.caucho.util;

import java.util.Map;
import java.util.logging.Logger;

public class ThreadDump
{
  private static final Logger log = Logger.getLogger(ThreadDump.class.getName());

  public static ThreadDump create()
  {
    return new ThreadDump();
  }

  public void dumpThreads()
  {
    StringBuilder sb = new StringBuilder("Thread Dump:\n");

    for (Map.Entry<Thread,StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      sb.append(entry.getKey()).append('\n');

      for (StackTraceElement element : entry.getValue()) {
        sb.append("  at ").append(element).append('\n');
      }
    }

    log.info(sb.toString());
  }
}
