// Stand-in for the host server's directory service: the server's data directory.
package com.caucho.env.service;

import com.caucho.vfs.Path;

public class RootDirectorySystem extends AbstractResinSubSystem
{
  private final Path _dataDirectory;

  public RootDirectorySystem(Path dataDirectory)
  {
    _dataDirectory = dataDirectory;
  }

  public static RootDirectorySystem createAndAddService(Path dataDirectory)
  {
    ResinSystem system = preCreate(RootDirectorySystem.class);

    RootDirectorySystem service = new RootDirectorySystem(dataDirectory);
    system.addService(RootDirectorySystem.class, service);

    return service;
  }

  public Path getDataDirectory()
  {
    return _dataDirectory;
  }
}
