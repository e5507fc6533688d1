// Stand-in for the host server's query callback: told of the result or the error of one query.
package com.caucho.bam.query;

import com.caucho.bam.BamError;

import java.io.Serializable;

public interface QueryCallback
{
  public void onQueryResult(String to, String from, Serializable payload);

  public void onQueryError(String to, String from, Serializable payload, BamError error);
}
