// Stand-in for the host server's checked wrapper of another exception.
package com.caucho.vfs;

import java.io.IOException;

@SuppressWarnings("serial")
public class IOExceptionWrapper extends IOException
{
  public IOExceptionWrapper(Throwable cause)
  {
    super(cause.toString(), cause);
  }
}
