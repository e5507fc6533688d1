/*
 * Parses the command line as name/value pairs into settings that Resin reads through getters.
 * Unset values keep their defaults: empty server id, root directory ".", port 6800, and null for
 * the rest.
 */
package com.caucho.server.resin;

import com.caucho.config.ConfigException;
import com.caucho.util.L10N;

/**
 * The settings of the command line: each is "-name value".
 */
public class ResinArgs
{
  private static final L10N L = new L10N(ResinArgs.class);

  private String _serverId = "";
  private String _rootDirectory = ".";
  private String _dataDirectory;
  private String _confDirectory;
  private String _licenseDirectory;
  private String _user;
  private String _password;
  private String _clusterSystemKey;
  private String _address;
  /**
   * Used when -port is absent, both for the single pod server and by getDynamicServerPort.
   */
  private int _port = 6800;
  private String _pod;

  public ResinArgs(String []argv)
  {
    // Steps by two, with argv[i] as a name and argv[i+1] as its value, so an odd count ends with a
    // name that has no value and is rejected.
    for (int i = 0; i < argv.length; i += 2) {
      String name = argv[i];

      if (i + 1 >= argv.length)
        throw new ConfigException(L.l("'{0}' needs a value", name));

      String value = argv[i + 1];

      // A repeated name keeps its last value; an unknown name throws ConfigException rather than
      // being skipped.
      if (name.equals("-server"))
        _serverId = value;
      else if (name.equals("-root-directory"))
        _rootDirectory = value;
      else if (name.equals("-data-directory"))
        _dataDirectory = value;
      else if (name.equals("-conf"))
        _confDirectory = value;
      else if (name.equals("-license-directory"))
        _licenseDirectory = value;
      else if (name.equals("-user"))
        _user = value;
      else if (name.equals("-password"))
        _password = value;
      else if (name.equals("-cluster-system-key"))
        _clusterSystemKey = value;
      else if (name.equals("-address"))
        _address = value;
      else if (name.equals("-port"))
        _port = parsePort(name, value);
      else if (name.equals("-pod"))
        _pod = value;
      else
        throw new ConfigException(L.l("'{0}' is an unknown argument", name));
    }
  }

  /**
   * Shared with Resin's -pod parsing so both errors name their setting; "-port abc" gives "'-port'
   * needs a number, not 'abc'".
   */
  static int parsePort(String name, String value)
  {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new ConfigException(L.l("'{0}' needs a number, not '{1}'", name, value));
    }
  }

  public String getServerId()
  {
    return _serverId;
  }

  public String getRootDirectory()
  {
    return _rootDirectory;
  }

  public String getDataDirectory()
  {
    return _dataDirectory;
  }

  public String getConfDirectory()
  {
    return _confDirectory;
  }

  public String getLicenseDirectory()
  {
    return _licenseDirectory;
  }

  public String getUser()
  {
    return _user;
  }

  public String getPassword()
  {
    return _password;
  }

  public String getClusterSystemKey()
  {
    return _clusterSystemKey;
  }

  public String getAddress()
  {
    return _address;
  }

  public int getPort()
  {
    return _port;
  }

  /**
   * The servers of the pod, triad first: "id:address:port,...", or null.
   */
  public String getPod()
  {
    return _pod;
  }
}
