// Stand-in for the host server's Hessian reader: reads what Hessian2Output writes.
package com.caucho.hessian.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads raw big-endian numbers and Java-serialized objects, unlike the Hessian library's reader,
 * which decodes Hessian 2's tagged compact encoding.
 */
public class Hessian2Input
{
  private final DataInputStream _is;

  public Hessian2Input(InputStream is)
  {
    _is = new DataInputStream(is);
  }

  public int readInt()
    throws IOException
  {
    return _is.readInt();
  }

  public long readLong()
    throws IOException
  {
    return _is.readLong();
  }

  public byte []readBytes()
    throws IOException
  {
    int length = _is.readInt();

    if (length < 0)
      return null;

    byte []buffer = new byte[length];
    _is.readFully(buffer);

    return buffer;
  }

  /**
   * Reads bytes written by writeBytes as a stream.
   */
  public InputStream readInputStream()
    throws IOException
  {
    byte []buffer = readBytes();

    return buffer != null ? new ByteArrayInputStream(buffer) : null;
  }

  public Object readObject()
    throws IOException
  {
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(readBytes()));

    try {
      return ois.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }
}
