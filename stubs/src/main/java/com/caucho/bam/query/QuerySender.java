// Stand-in for the host server's query sender: sends a query from its address and calls the
// callback with the answer.
package com.caucho.bam.query;

import java.io.Serializable;

public interface QuerySender
{
  public String getAddress();

  public void query(String to, Serializable payload, QueryCallback callback);
}
