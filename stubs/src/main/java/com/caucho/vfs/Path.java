// Stand-in for the host server's virtual file path: a file of the local file system.
package com.caucho.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Path
{
  private final File _file;

  public Path(String path)
  {
    _file = new File(path);
  }

  public Path lookup(String name)
  {
    return new Path(new File(_file, name).getPath());
  }

  public String getNativePath()
  {
    return _file.getPath();
  }

  public boolean canRead()
  {
    return _file.canRead();
  }

  public ReadStream openRead()
    throws IOException
  {
    ReadStream is = new ReadStream(new FileInputStream(_file));

    is.setPath(this);

    return is;
  }

  @Override
  public String toString()
  {
    return getNativePath();
  }
}
