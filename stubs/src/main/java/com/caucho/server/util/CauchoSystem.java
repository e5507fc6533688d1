// Stand-in for the host server's system settings: the server home is the resin.home property.
package com.caucho.server.util;

import com.caucho.vfs.Path;
import com.caucho.vfs.Vfs;

public class CauchoSystem
{
  public static Path getResinHome()
  {
    return Vfs.lookup(System.getProperty("resin.home", "."));
  }
}
