// Stand-in for the host server's input stream, which knows the path it reads.
package com.caucho.vfs;

import com.caucho.util.CharBuffer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

  /**
   * Skips n bytes, or up to the end of the stream.
   */
  @Override
  public long skip(long n)
    throws IOException
  {
    long skipped = 0;

    while (skipped < n && read() >= 0) {
      skipped++;
    }

    return skipped;
  }

  /**
   * Reads length bytes, one char each, into the buffer; returns the count read.
   */
  public int readAll(CharBuffer cb, int length)
    throws IOException
  {
    int ch;
    int i;

    for (i = 0; i < length && (ch = read()) >= 0; i++) {
      cb.append((char) ch);
    }

    return i;
  }

  /**
   * Copies length bytes, or up to the end of the stream, to os.
   */
  public void writeToStream(OutputStream os, int length)
    throws IOException
  {
    byte []buffer = new byte[8192];
    int sublen;

    while (length > 0
           && (sublen = read(buffer, 0, Math.min(length, buffer.length))) > 0) {
      os.write(buffer, 0, sublen);
      length -= sublen;
    }
  }
}
