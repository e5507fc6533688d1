package com.caucho.license;

import com.caucho.config.ConfigException;

import java.io.IOException;

/**
 * Checks that the licenses allow the professional features.
 */
public interface LicenseCheck
{
  /**
   * Throws a ConfigException unless the valid professional count reaches the level.
   */
  public void requireProfessional(int level)
    throws ConfigException, IOException;

  /**
   * Logs the licenses and returns the logged message.
   */
  public String doLogging();
}
