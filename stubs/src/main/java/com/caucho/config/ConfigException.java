// Stand-in for the host server's configuration error: an unchecked exception with a message.
package com.caucho.config;

@SuppressWarnings("serial")
public class ConfigException extends RuntimeException
{
  public ConfigException(String msg)
  {
    super(msg);
  }

  public ConfigException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public static RuntimeException create(Throwable e)
  {
    if (e instanceof ConfigException)
      return (ConfigException) e;
    else
      return new ConfigException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
  }

  public static RuntimeException create(String msg, Throwable e)
  {
    return new ConfigException(msg, e);
  }
}
