// Stand-in for the host server's messaging exception for a query without an answer in time.
package com.caucho.bam;

@SuppressWarnings("serial")
public class TimeoutException extends BamException
{
  public TimeoutException(String msg)
  {
    super(msg);
  }
}
