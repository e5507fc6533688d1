// Stand-in for the host server's messaging exception: carries its error kind over the wire.
package com.caucho.bam;

@SuppressWarnings("serial")
public class BamException extends RuntimeException
{
  public BamException(String msg)
  {
    super(msg);
  }

  protected String getErrorType()
  {
    return BamError.INTERNAL_SERVER_ERROR;
  }

  public BamError createActorError()
  {
    return new BamError(getErrorType(), getMessage());
  }
}
