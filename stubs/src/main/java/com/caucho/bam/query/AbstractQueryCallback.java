// Stand-in for the host server's base query callback: ignores the answer.
package com.caucho.bam.query;

import com.caucho.bam.BamError;

import java.io.Serializable;

public abstract class AbstractQueryCallback implements QueryCallback
{
  @Override
  public void onQueryResult(String to, String from, Serializable payload)
  {
  }

  @Override
  public void onQueryError(String to, String from, Serializable payload, BamError error)
  {
  }
}
