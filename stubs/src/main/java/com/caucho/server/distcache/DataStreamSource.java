// Stand-in for the host server's stream source of stored data: opens the data of an id.
package com.caucho.server.distcache;

import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;

public class DataStreamSource extends StreamSource
{
  private final long _dataId;
  private final transient DataStore _dataStore;

  public DataStreamSource(long dataId, DataStore dataStore)
  {
    if (dataStore == null)
      throw new NullPointerException();

    _dataId = dataId;
    _dataStore = dataStore;
  }

  @Override
  public InputStream openInputStream()
    throws IOException
  {
    return _dataStore.openInputStream(_dataId);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _dataId + "]";
  }
}
