// Stand-in for the host server's local store of cache data: the streams of stored data.
package com.caucho.server.distcache;

public class LocalStoreManager
{
  private final DataStore _dataStore;

  LocalStoreManager(DataStore dataStore)
  {
    _dataStore = dataStore;
  }

  /**
   * Null for an id of 0 or less, which stands for no data.
   */
  public DataStreamSource createDataSource(long dataId)
  {
    return dataId > 0 ? new DataStreamSource(dataId, _dataStore) : null;
  }
}
