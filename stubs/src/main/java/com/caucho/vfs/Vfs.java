// Stand-in for the host server's file system entry point: paths of the local file system.
package com.caucho.vfs;

import java.io.InputStream;

public class Vfs
{
  public static Path lookup(String path)
  {
    return new Path(path);
  }

  public static ReadStream openRead(InputStream is)
  {
    return new ReadStream(is);
  }

  /**
   * The host's native file system support is not part of this project: nothing to load.
   */
  public static void initJNI()
  {
  }
}
