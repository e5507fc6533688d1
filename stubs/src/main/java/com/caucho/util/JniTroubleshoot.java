// Stand-in for the host's report on a native library: whether it loaded for a class, and why not.
package com.caucho.util;

public class JniTroubleshoot
{
  private final Class<?> _cl;
  private final String _libraryName;
  private final Throwable _cause;

  public JniTroubleshoot(Class<?> cl, String libraryName)
  {
    this(cl, libraryName, null);
  }

  public JniTroubleshoot(Class<?> cl, String libraryName, Throwable cause)
  {
    _cl = cl;
    _libraryName = libraryName;
    _cause = cause;
  }

  public boolean isEnabled()
  {
    return _cause == null;
  }

  public String getMessage()
  {
    return _cl.getSimpleName() + " needs the native library '" + _libraryName
           + "' on java.library.path=" + System.getProperty("java.library.path")
           + ": " + _cause;
  }
}
