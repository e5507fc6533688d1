// Stand-in for the host server's messaging exception for a server that cannot be reached.
package com.caucho.bam;

@SuppressWarnings("serial")
public class RemoteConnectionFailedException extends BamException
{
  public RemoteConnectionFailedException(String msg)
  {
    super(msg);
  }

  @Override
  protected String getErrorType()
  {
    return BamError.REMOTE_CONNECTION_FAILED;
  }
}
