// Stand-in for the host server's stream source: opens the stream of a value, its own bytes or
// another source's; sent to another server, it carries the bytes of its stream.
package com.caucho.vfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class StreamSource implements Serializable
{
  private transient StreamSource _indirectSource;

  private byte []_data;

  protected StreamSource()
  {
  }

  public StreamSource(StreamSource indirectSource)
  {
    _indirectSource = indirectSource;
  }

  public StreamSource(byte []data)
  {
    _data = data;
  }

  public InputStream getInputStream()
    throws IOException
  {
    return openInputStream();
  }

  /**
   * Each call opens a new stream; null when there is nothing to read.
   */
  public InputStream openInputStream()
    throws IOException
  {
    if (_indirectSource != null)
      return _indirectSource.openInputStream();
    else if (_data != null)
      return new ByteArrayInputStream(_data);
    else
      return null;
  }

  public void close()
  {
    StreamSource indirectSource = _indirectSource;

    if (indirectSource != null)
      indirectSource.close();
  }

  /**
   * Written to another server as the bytes of the stream.
   */
  protected Object writeReplace()
    throws ObjectStreamException
  {
    if (_indirectSource == null && getClass() == StreamSource.class)
      return this;

    try {
      InputStream is = openInputStream();

      if (is == null)
        return new StreamSource();

      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte []buffer = new byte[8192];
        int len;

        while ((len = is.read(buffer)) > 0) {
          bos.write(buffer, 0, len);
        }

        return new StreamSource(bos.toByteArray());
      } finally {
        is.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + (_data != null ? _data.length : _indirectSource) + "]";
  }
}
