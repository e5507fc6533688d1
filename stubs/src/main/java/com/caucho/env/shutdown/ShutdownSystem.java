// Stand-in for the host's shutdown service: shuts down the current server after a fatal error.
package com.caucho.env.shutdown;

import com.caucho.env.service.ResinSystem;

import java.util.logging.Logger;

public class ShutdownSystem
{
  private static final Logger log = Logger.getLogger(ShutdownSystem.class.getName());

  public static void shutdownActive(ExitCode exitCode, String msg)
  {
    log.severe(exitCode + ": " + msg);

    ResinSystem system = ResinSystem.getCurrent();

    if (system != null)
      system.stop();
  }
}
