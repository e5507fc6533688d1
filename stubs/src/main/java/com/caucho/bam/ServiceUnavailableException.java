// Stand-in for the host server's messaging error when a service is not available.
package com.caucho.bam;

@SuppressWarnings("serial")
public class ServiceUnavailableException extends BamException
{
  public ServiceUnavailableException(String msg)
  {
    super(msg);
  }
}
