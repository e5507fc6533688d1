// Stand-in for the host's native socket: a socket connected by the native library, known by its
// native descriptor.
package com.caucho.vfs;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JniSocketImpl
{
  private static final Logger log = Logger.getLogger(JniSocketImpl.class.getName());

  private static final boolean _isEnabled;

  private volatile int _fd;

  static {
    boolean isEnabled = false;

    try {
      System.loadLibrary("resin");
      isEnabled = true;
    } catch (Throwable e) {
      log.log(Level.FINER, e.toString(), e);
    }

    _isEnabled = isEnabled;
  }

  private JniSocketImpl(int fd)
  {
    _fd = fd;
  }

  public static boolean isEnabled()
  {
    return _isEnabled;
  }

  public static JniSocketImpl connect(String host, int port)
    throws IOException
  {
    return new JniSocketImpl(nativeConnect(host, port));
  }

  /**
   * The native descriptor, or -1 once closed.
   */
  public int getNativeFd()
  {
    return _fd;
  }

  public synchronized void close()
  {
    int fd = _fd;

    _fd = -1;

    if (fd >= 0)
      nativeClose(fd);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[fd=" + _fd + "]";
  }

  private static native int nativeConnect(String host, int port)
    throws IOException;

  private static native int nativeClose(int fd);
}
