// Stand-in for the host server's packet stream: the five kinds of packet an address receives.
package com.caucho.bam.stream;

import com.caucho.bam.BamError;

import java.io.Serializable;

public interface MessageStream
{
  public String getAddress();

  public void message(String to, String from, Serializable payload);

  public void messageError(String to, String from, Serializable payload, BamError error);

  public void query(long id, String to, String from, Serializable payload);

  public void queryResult(long id, String to, String from, Serializable payload);

  public void queryError(long id, String to, String from, Serializable payload,
                         BamError error);
}
