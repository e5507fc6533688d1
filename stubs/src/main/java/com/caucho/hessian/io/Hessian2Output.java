// Stand-in for the host server's Hessian writer: big-endian numbers, length-prefixed bytes and
// objects in Java serialization, as Hessian2Input reads them.
package com.caucho.hessian.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes fixed-width big-endian numbers and Java-serialized objects in this stub, unlike Hessian
 * 2's compact binary encoding.
 */
public class Hessian2Output
{
  private final DataOutputStream _os;

  public Hessian2Output(OutputStream os)
  {
    _os = new DataOutputStream(os);
  }

  public void writeInt(int v)
    throws IOException
  {
    _os.writeInt(v);
  }

  public void writeLong(long v)
    throws IOException
  {
    _os.writeLong(v);
  }

  /**
   * Writes the length and the bytes; null as length -1.
   */
  public void writeBytes(byte []buffer)
    throws IOException
  {
    if (buffer == null) {
      _os.writeInt(-1);
      return;
    }

    _os.writeInt(buffer.length);
    _os.write(buffer);
  }

  public void writeObject(Object value)
    throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bos);

    oos.writeObject(value);
    oos.close();

    writeBytes(bos.toByteArray());
  }

  public void flushBuffer()
    throws IOException
  {
    _os.flush();
  }
}
