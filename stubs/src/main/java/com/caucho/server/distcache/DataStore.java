// Stand-in for the host server's data store: value bytes in memory under ids from 1 up.
package com.caucho.server.distcache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DataStore
{
  private final ConcurrentHashMap<Long,byte[]> _dataMap = new ConcurrentHashMap<Long,byte[]>();
  private final AtomicLong _lastId = new AtomicLong();

  public long save(byte []data)
  {
    long id = _lastId.incrementAndGet();

    _dataMap.put(id, data);

    return id;
  }

  /**
   * Null when the id has no data.
   */
  public InputStream openInputStream(long id)
  {
    byte []data = _dataMap.get(id);

    return data != null ? new ByteArrayInputStream(data) : null;
  }
}
