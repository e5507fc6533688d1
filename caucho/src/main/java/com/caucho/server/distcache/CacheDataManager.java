/*
 * Fronts the local value-data store for the distributed cache and falls back to the cluster when
 * data is missing. Loads first check the backing store. On a miss, the blocking path asks the
 * actor and then rechecks the backing, while the background path returns at once. The actor is a
 * CacheDataTriadActor on triad servers, which also serves data queries, and a plain CacheDataActor
 * elsewhere. Both actors call back into saveData and createDataSource here.
 */
package com.caucho.server.distcache;

import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.distcache.CacheDataBacking;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class CacheDataManager
{
  private static final Logger log
    = Logger.getLogger(CacheDataManager.class.getName());

  private CacheDataBacking _dataBacking;
  private CacheDataActor _dataActor;
  
  CacheDataManager(CloudServer selfServer, 
                   CacheDataBacking dataBacking)
  {
    _dataBacking = dataBacking;

    if (selfServer.isTriad()) {
      _dataActor = new CacheDataTriadActor(selfServer, this);
    } else {
      _dataActor = new CacheDataActor(selfServer, this);
    }
  }

  boolean loadData(HashKey valueHash, int flags)
  {
    if (_dataBacking.isDataAvailable(valueHash)) {
      return true;
    }

    // The actor's return value only drives this log line; the recheck below decides whether the
    // load succeeded.
    if (! _dataActor.loadTriadData(valueHash)) {
      log.finer(this + " cannot load data from cluster");
    }
    
    return _dataBacking.isDataAvailable(valueHash);
  }
  
  void loadDataBackground(HashKey valueHash, int flags)
  {
    if (_dataBacking.isDataAvailable(valueHash)) {
      return;
    }

    _dataActor.loadTriadDataBackground(valueHash);
  }
  
  /**
   * Passes -1 as the last argument to the backing and closes the source in every case, including
   * failure. A null source writes nothing and still counts as success.
   */
  boolean saveData(HashKey valueHash, StreamSource source)
  {
    try {
      if (source != null)
        _dataBacking.saveData(valueHash, source, -1);
      
      return true;
    } catch (IOException e) {
      log.log(Level.WARNING, e.toString(), e);
      
      return false;
    } finally {
      if (source != null)
        source.close();
    }
  }

  boolean isDataAvailable(HashKey valueHash)
  {
    DataStore dataStore = _dataBacking.getDataStore();
    
    return dataStore.isDataAvailable(valueHash);
  }
  
  /**
   * Returns null when the value is not in the local store; callers treat null as "no data here".
   */
  DataStreamSource createDataSource(HashKey valueHash)
  {
    DataStore dataStore = _dataBacking.getDataStore();

    if (dataStore.isDataAvailable(valueHash)) {
      return new DataStreamSource(valueHash, dataStore);
    } else {
      return null;
    }
  }

  public void saveClusterData(byte[] valueHash)
  {
    // The flags are handed on unchanged, and saveTriadData does not read them.
    int flags = 4;

    _dataActor.saveTriadData(new HashKey(valueHash), flags);
  }

  public void addOrphanListener(CacheMnodeTriadActor.TriadMnodeOrphanListener listener)
  {
    _dataBacking.getDataStore().addOrphanListener(listener);
  }
}
