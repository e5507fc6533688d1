/*
 * Moves cached value data between this server and its pod's triad over BAM, under the
 * "cluster-cache-data" name. Loads send a DataGet to the first remote triad owner of the value
 * hash, either blocking or through SaveCallback. Any DataPut reply is stored through the shared
 * CacheDataManager. Saves stream the locally stored data to every remote triad server as a
 * DataPutTriad.
 */
package com.caucho.server.distcache;

import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.io.Serializable;

public class CacheDataActor extends AbstractCloudActor
{
  private CacheDataManager _dataManager;

  CacheDataActor(CloudServer selfServer, CacheDataManager dataManager)
  {
    super("cluster-cache-data", selfServer.getPod());

    _dataManager = dataManager;
  }

  boolean loadTriadData(HashKey valueHash)
  {
    TriadOwner owner = TriadOwner.getHashOwner(valueHash.getHash());
    
    DataGet dataGet = new DataGet(getJid(), valueHash.getHash());
    
    DataPut result 
      = (DataPut) getBamSender().queryTriadFirstRemote(owner, dataGet);

    if (result != null) {
      _dataManager.saveData(valueHash, result.getStreamSource());
    }

    // Returns false even when data was saved, so CacheDataManager.loadData rechecks the backing
    // store itself to decide the result.
    return false;
  }
  
  boolean loadTriadDataBackground(HashKey valueHash)
  {
    TriadOwner owner = TriadOwner.getHashOwner(valueHash.getHash());
    
    DataGet dataGet = new DataGet(getJid(), valueHash.getHash());

    QueryCallback saveCallback = new SaveCallback();
    
    // Returns at once; SaveCallback stores the reply when it arrives.
    getBamSender().queryTriadFirstRemote(owner, dataGet, saveCallback);

    return false;
  }
  
  void saveTriadData(HashKey valueHash, int flags)
  {
    DataStreamSource dataSource = _dataManager.createDataSource(valueHash);

    StreamSource source = new StreamSource(dataSource);
    
    DataPut dataMsg = new DataPutTriad(valueHash.getHash(), source);
    // The replies to the triad put are not acted on.
    QueryCallback cb = new AbstractQueryCallback();
    
    getBamSender().queryAllTriadRemote(dataMsg, cb);
  }
  
  /**
   * Stores a DataPut reply under the hash carried in the payload. A null payload, which the owner
   * sends when it holds no data, is ignored.
   */
  class SaveCallback extends AbstractQueryCallback
  {
    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
      DataPut put = (DataPut) payload;
      
      if (put != null) {
        _dataManager.saveData(new HashKey(put.getValue()), 
                              put.getStreamSource());
      }
    }
  }

}
