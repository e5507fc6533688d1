/*
 * At start, logs the licence message only when the delegate is a ProResinDelegate; any other
 * delegate logs nothing.
 */
package com.caucho.server.resin;

import java.util.logging.Logger;

/**
 * Logs the licences the server started with.
 */
public class ProResinStartupListener
{
  private static final Logger log
    = Logger.getLogger(ProResinStartupListener.class.getName());

  public void onStart(ResinDelegate delegate)
  {
    if (delegate instanceof ProResinDelegate)
      log.info(((ProResinDelegate) delegate).getLicenseMessage());
  }
}
