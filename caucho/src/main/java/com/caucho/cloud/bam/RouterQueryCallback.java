package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.query.QueryCallback;

import java.io.Serializable;

/**
 * Answers a routed query: the answer of the routed-to server goes back to the query's sender
 * under the query's own id.
 */
public class RouterQueryCallback implements QueryCallback
{
  private final long _id;
  private final String _to;
  private final String _from;
  private final Broker _broker;

  public RouterQueryCallback(long id, String to, String from, Broker broker)
  {
    _id = id;
    _to = to;
    _from = from;
    _broker = broker;
  }

  /**
   * Arguments go as (_id, _from, _to), so the result is addressed to the original sender. The to
   * and from passed in here are not used.
   */
  @Override
  public void onQueryResult(String to, String from, Serializable payload)
  {
    _broker.queryResult(_id, _from, _to, payload);
  }

  /**
   * Errors are returned the same way, under the original query id.
   */
  @Override
  public void onQueryError(String to, String from, Serializable payload, BamError error)
  {
    _broker.queryError(_id, _from, _to, payload, error);
  }
}
