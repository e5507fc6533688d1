// Stand-in for the host server's input stream, which knows the path it reads.
package com.caucho.vfs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadStream extends FilterInputStream
{
  private Path _path;

  public ReadStream(InputStream is)
  {
    super(is);
  }

  public void setPath(Path path)
  {
    _path = path;
  }

  public Path getPath()
  {
    return _path;
  }

  public int getAvailable()
    throws IOException
  {
    return available();
  }

  public ReadStream(SocketStream stream)
  {
    this(stream.getInputStream());
  }
}
