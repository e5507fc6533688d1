/*
 * Stores and reads cache value data through a CacheDataBacking for one server, and holds a proxy
 * array for the first server of each triad in the server's pod. saveData turns a stream into a
 * data id, returning 0 when there is no stream. createDataSource wraps a positive id in a
 * DataStreamSource over the backing's DataStore. SaveCallback passes each non-null DataPut reply
 * to saveData.
 */
package com.caucho.distcache.cluster;

import com.caucho.bam.proxy.AbstractReplyCallback;
import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.bam.BamTriadDispatcher;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadShard;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.server.distcache.DataStore;
import com.caucho.server.distcache.DataStreamSource;
import com.caucho.vfs.StreamSource;

class CacheDataManager
{
  private CloudServer _selfServer;
  
  private CacheDataBacking _dataBacking;
  
  private TriadShard<CacheMnodeProxy> _triadFirst;

  CacheDataManager(CloudServer selfServer,
                   CacheDataBacking dataBacking)
  {
    _selfServer = selfServer;
    
    _dataBacking = dataBacking;

    // The check comes after the fields are assigned, but a null backing still aborts construction
    // before any proxy is created.
    if (dataBacking == null)
      throw new NullPointerException();

    BamCloudManager cloudManager = BamCloudManager.create();
    
    // Ten seconds, in milliseconds, for calls through the triad proxy array.
    long timeout = 10 * 1000L;
    
    _triadFirst = cloudManager.createTriadFirstProxyArray(CacheMnodeProxy.class,
                                                          CacheMnodeActor.UID, 
                                                          selfServer.getPod(), 
                                                          BamTriadDispatcher.RemoteEnum.REMOTE,
                                                          BamCloudManager.ResultEnum.ACTIVE,
                                                          timeout);
  }
  
  long saveData(StreamSource source)
  {
    // The finally block closes the source even if the backing throws while saving.
    try {
      if (source != null)
        return _dataBacking.saveData(source, -1);
      else
        return 0;
    } finally {
      if (source != null)
        source.close();
    }
  }
  
  boolean isDataAvailable(long valueDataId)
  {
    // Only positive ids refer to stored data, as in createDataSource.
    return valueDataId > 0;
  }

  DataStreamSource createDataSource(long valueDataId)
  {
    DataStore dataStore = _dataBacking.getDataStore();

    if (valueDataId > 0) {      
      return new DataStreamSource(valueDataId, dataStore);
    }
    else
      return null;
  }
  
  class SaveCallback extends AbstractReplyCallback<DataPut> {
    public void onReply(DataPut value)
    {
      if (value != null)
        saveData(value.getStreamSource());
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _selfServer.getDebugId() + "]";
  }
}
