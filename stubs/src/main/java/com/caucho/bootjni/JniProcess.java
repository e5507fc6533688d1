// Stand-in for the host's native process access: the process's descriptor limit, from the
// native library.
package com.caucho.bootjni;

public class JniProcess
{
  static {
    System.loadLibrary("resin");
  }

  /**
   * The process's soft limit of open descriptors: -1 when unlimited, 0 when unknown.
   */
  public static native int getFdMax();
}
