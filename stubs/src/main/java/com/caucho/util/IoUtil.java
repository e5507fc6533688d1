// Stand-in for the host server's stream helpers: big-endian numbers and quiet close.
package com.caucho.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IoUtil
{
  private static final Logger log = Logger.getLogger(IoUtil.class.getName());

  public static void writeInt(OutputStream os, int v)
    throws IOException
  {
    os.write(v >> 24);
    os.write(v >> 16);
    os.write(v >> 8);
    os.write(v);
  }

  public static void writeLong(OutputStream os, long v)
    throws IOException
  {
    writeInt(os, (int) (v >> 32));
    writeInt(os, (int) v);
  }

  public static int readInt(InputStream is)
    throws IOException
  {
    int v = 0;

    for (int i = 0; i < 4; i++) {
      int ch = is.read();

      if (ch < 0)
        throw new EOFException();

      v = (v << 8) + ch;
    }

    return v;
  }

  public static long readLong(InputStream is)
    throws IOException
  {
    return ((long) readInt(is) << 32) + (readInt(is) & 0xffffffffL);
  }

  public static void close(Closeable closeable)
  {
    try {
      if (closeable != null)
        closeable.close();
    } catch (IOException e) {
      log.log(Level.FINER, e.toString(), e);
    }
  }
}
