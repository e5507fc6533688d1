// Stand-in for the host server's path that names a stream without a file behind it.
package com.caucho.vfs;

import java.io.IOException;

public class NullPath extends Path
{
  public NullPath(String name)
  {
    super(name);
  }

  @Override
  public boolean canRead()
  {
    return false;
  }

  @Override
  public ReadStream openRead()
    throws IOException
  {
    throw new IOException(this + " cannot be read");
  }
}
