/*
 * DataPut that also records whether it is a resend. The copying constructor reuses another
 * message's value hash and data with a new flag; the other constructors set the flag false.
 */
package com.caucho.distcache.cluster;

import com.caucho.hessian.HessianUnshared;
import com.caucho.vfs.StreamSource;

/**
 * Messages a resin-cache data put.
 */
@HessianUnshared
public class DataPutTriad extends DataPut
{
  private final boolean _isResend;

  private DataPutTriad()
  {
    _isResend = false;
  }

  public DataPutTriad(byte []value, StreamSource data)
  {
    super(value, data);

    _isResend = false;
  }

  public DataPutTriad(DataPutTriad msg, boolean isResend)
  {
    super(msg.getValue(), msg.getData());

    _isResend = isResend;
  }

  public final boolean isResend()
  {
    return _isResend;
  }
}
