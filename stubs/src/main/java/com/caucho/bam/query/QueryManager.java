// Stand-in for the host server's query table: gives out query ids and finds the callback of the
// query an answer belongs to.
package com.caucho.bam.query;

import com.caucho.bam.BamError;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class QueryManager
{
  private final AtomicLong _idGenerator = new AtomicLong();

  private final ConcurrentHashMap<Long,QueryCallback> _callbackMap
    = new ConcurrentHashMap<Long,QueryCallback>();

  public long addQueryCallback(QueryCallback callback)
  {
    long id = _idGenerator.incrementAndGet();

    _callbackMap.put(id, callback);

    return id;
  }

  /**
   * Calls the callback of the query; false if no query has the id.
   */
  public boolean onQueryResult(long id, String to, String from, Serializable payload)
  {
    QueryCallback callback = _callbackMap.remove(id);

    if (callback == null)
      return false;

    callback.onQueryResult(to, from, payload);

    return true;
  }

  public boolean onQueryError(long id, String to, String from, Serializable payload,
                              BamError error)
  {
    QueryCallback callback = _callbackMap.remove(id);

    if (callback == null)
      return false;

    callback.onQueryError(to, from, payload, error);

    return true;
  }
}
