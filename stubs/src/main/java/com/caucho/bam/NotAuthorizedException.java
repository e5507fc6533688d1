// Stand-in for the host server's messaging exception for a refused login.
package com.caucho.bam;

@SuppressWarnings("serial")
public class NotAuthorizedException extends BamException
{
  public NotAuthorizedException(String msg)
  {
    super(msg);
  }

  @Override
  protected String getErrorType()
  {
    return BamError.NOT_AUTHORIZED;
  }
}
