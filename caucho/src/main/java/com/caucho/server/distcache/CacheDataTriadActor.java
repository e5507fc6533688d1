package com.caucho.server.distcache;

import com.caucho.bam.ActorError;
import com.caucho.bam.MessageError;
import com.caucho.bam.Query;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheDataTriadActor extends CacheDataActor
{
  private static final Logger log
    = Logger.getLogger(CacheDataTriadActor.class.getName());

  /**
   * Holds the same manager as the parent's field, which is private and not visible here.
   */
  private CacheDataManager _dataManager;

  CacheDataTriadActor(CloudServer selfServer, CacheDataManager service)
  {
    super(selfServer, service);

    _dataManager = service;
  }
  
  @Query
  public void dataGet(long id, String to, String from,
                      DataGet msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " " + msg + " from=" + from);
    
    HashKey valueHash = new HashKey(msg.getValue());

    DataStreamSource dataSource
      = _dataManager.createDataSource(valueHash);
    
    if (dataSource == null) {
      // A null result tells the asking actor that this server holds no data, so the asker saves
      // nothing.
      getBroker().queryResult(id, from, getJid(), null);
      return;
    }

    StreamSource source = new StreamSource(dataSource);
    DataPut dataPut = new DataPut(valueHash.getHash(), source);

    getBroker().queryResult(id, from, getJid(), dataPut);
  }

  @Query
  public void dataPut(long id, String to, String from, 
                      DataPut msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " update-data from=" + from + " " + msg);
    
    HashKey valueHash = new HashKey(msg.getValue());

    _dataManager.saveData(valueHash, msg.getStreamSource());
      
    // The ack goes out once saveData returns, whether or not the save succeeded.
    getBroker().queryResult(id, from, to, new DataAck(msg.getValue()));
  }

  @Query
  public void dataPutTriad(long id, String to, String from, 
                           DataPutTriad msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer(this + " " + msg + " " + from + " " + msg);
    
    HashKey valueHash = new HashKey(msg.getValue());

    _dataManager.saveData(valueHash, msg.getStreamSource());
      
    getBroker().queryResult(id, from, to, new DataAck(msg.getValue()));

    // The backup runs after the ack, so the sender is answered before the copies go out.
    backupDataTriad(valueHash);
  }

  private void backupDataTriad(HashKey valueHash)
  {
    DataStreamSource dataSource = _dataManager.createDataSource(valueHash);
    
    // Data that was not stored here is not backed up.
    if (dataSource == null)
      return;

    StreamSource source = new StreamSource(dataSource);
    
    DataPut dataPut = new DataPut(valueHash.getHash(), source);
    
    getBamSender().messageAllTriadRemote(dataPut);
  }
  
  /**
   * Errors for plain DataPut messages are ignored.
   */
  @MessageError
  public void dataError(String to, String from, 
                        DataPut msg, ActorError error)
  {
  }
  
  @MessageError
  public void dataError(String to, String from, 
                        DataPutTriad msg, ActorError error)
  {
    // A message already marked as resent is not sent again, so a second failure ends the retries.
    if (msg.isResend())
      return;
    
    // Copies the message with its resend mark set.
    DataPutTriad msgResend  = new DataPutTriad(msg, true);
    
    getBamSender().messageAllTriadRemote(msgResend);
  }
  
}
