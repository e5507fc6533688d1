// Stand-in for the host server's proxy call: a method name and its arguments.
package com.caucho.bam.proxy;

import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings("serial")
public class CallPayload implements Serializable
{
  private final String _methodName;
  private final Object []_args;

  public CallPayload(String methodName, Object []args)
  {
    _methodName = methodName;
    _args = args;
  }

  public String getMethodName()
  {
    return _methodName;
  }

  public Object []getArgs()
  {
    return _args;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _methodName + "," + Arrays.toString(_args) + "]";
  }
}
