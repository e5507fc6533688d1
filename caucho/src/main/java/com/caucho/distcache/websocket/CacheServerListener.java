/*
 * Serves one client connection on a cache server. onMessage dispatches on a leading byte: G loads
 * an entry and replies, P stores a value if its version is newer, D removes an entry, and T
 * replies with the current topology. Replies and topology pushes are not written on the calling
 * thread: they are queued as CacheWriteItem objects on an actor queue whose processor is this
 * listener, and process writes each item as one binary message. The listener stays registered for
 * topology changes until onClose, so each server topology update is pushed to the client.
 */
package com.caucho.distcache.websocket;

import com.caucho.env.actor.ActorProcessor;
import com.caucho.env.actor.ActorQueueApi;
import com.caucho.env.actor.ActorQueueBuilder;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.DistCacheLoadListener;
import com.caucho.server.distcache.DistCacheSystem;
import com.caucho.util.HashKey;
import com.caucho.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles client requests on the server
 */
class CacheServerListener
  implements WebSocketMessageListener, 
             ActorProcessor<CacheWriteItem>,
             CacheServerTopologyListener
{
  private static final Logger log
    = Logger.getLogger(CacheServerListener.class.getName());
  
  private final TieredCacheWebSocketProtocol _protocol;
  private final WebSocketSession _session;
  private final DistCacheSystem _cacheSystem;
  private final CacheStoreManager _cacheManager;
  
  /**
   * Queue for outgoing messages, holding up to 1024 items.
   */
  private final ActorQueueApi<CacheWriteItem> _writeQueue;

  CacheServerListener(TieredCacheWebSocketProtocol protocol, 
                      WebSocketSession session)
  {
    _protocol = protocol;
    _session = session;

    _cacheSystem = _protocol.getCacheSystem();
    _cacheManager = _cacheSystem.getDistCacheManager();
    
    ActorQueueBuilder<CacheWriteItem> actorBuilder
      = new ActorQueueBuilder<CacheWriteItem>();
    
    actorBuilder.processors(this);
    actorBuilder.capacity(1024);
    actorBuilder.initial(64);
    
    _writeQueue = actorBuilder.build();
    
    // Registered here and removed in onClose, so onUpdate pushes each topology change to this
    // client.
    _protocol.addTopologyListener(this);
  }
  
  @Override
  public void onMessage(InputStream is) throws IOException
  {
    // Unknown codes, including -1 at end of stream, are ignored without a reply.
    int code = is.read();
    
    if (code == 'G') {
      onGet(is);
    }
    else if (code == 'P') {
      onPut(is);
    }
    else if (code == 'D') {
      onDelete(is);
    }
    else if (code == 'T') {
      onTopologyGet(is);
    }
  }

  @Override
  public void onUpdate()
  {
    CacheTopology topology = _protocol.getCacheTopology();
    
    _writeQueue.offer(new GetTopologyItem(topology));
  }

  @Override
  public void onClose()
  {
    _protocol.removeTopologyListener(this);
  }
  
  /**
   * A get request carries a sequence number, key hash, cache hash, key, the value hash the client
   * holds, and one more long that is read and skipped. The reply is written only after the entry
   * finishes loading, through GetListener.
   */
  private void onGet(InputStream is) throws IOException
  {
    Hessian2Input hIn = new Hessian2Input(is);
    
    int seq = hIn.readInt();
    
    byte []keyHash = hIn.readBytes();
    byte []cacheHash = hIn.readBytes();
    Object key = hIn.readObject();
    long hash = hIn.readLong();
    hIn.readLong();
    
    _cacheManager.getCache(HashKey.create(cacheHash));
    
    HashKey hKey = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    
    DistCacheEntry entry = _cacheManager.getCacheEntry(hKey, cacheKey, key);
    
    entry.load(new GetListener(seq, entry, hash));
  }
  
  /**
   * A put request carries key hash, cache hash, key and version, then the value as a Hessian
   * stream; no reply is sent.
   */
  private void onPut(InputStream is)
    throws IOException
  {
    Hessian2Input hIn = new Hessian2Input(is);
    
    byte []keyHash = hIn.readBytes();
    byte []cacheHash = hIn.readBytes();
    Object key = hIn.readObject();
    long version = hIn.readLong();

    HashKey hKey = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);
    
    DistCacheEntry entry
      = _cacheManager.getCacheEntry(hKey, cacheKey, key);
    
    entry.putIfNewer(version, hIn.readInputStream());
  }
  
  /**
   * A delete request has the same header as a put, without the value; the trailing long is read
   * and ignored, and no reply is sent.
   */
  private void onDelete(InputStream is)
    throws IOException
  {
    Hessian2Input hIn = new Hessian2Input(is);

    byte []keyHash = hIn.readBytes();
    byte []cacheHash = hIn.readBytes();
    Object key = hIn.readObject();
    hIn.readLong();
    
    HashKey hKey = HashKey.create(keyHash);
    HashKey cacheKey = HashKey.create(cacheHash);

    DistCacheEntry entry
      = _cacheManager.getCacheEntry(hKey, cacheKey, key);
    
    entry.remove();
  }
  
  private void onTopologyGet(InputStream is)
    throws IOException
  {
    CacheTopology topology = _protocol.getCacheTopology();
    
    _writeQueue.offer(new GetTopologyItem(topology));
  }
  
  //
  // websocket writes
  //
  
  @Override
  public String getThreadName()
  {
    return getClass().getSimpleName();
  }

  @Override
  public void process(CacheWriteItem item) throws Exception
  {
    item.writeWebsocket();
  }

  @Override
  public void onProcessStart() throws Exception
  {
  }

  @Override
  public void onProcessComplete() throws Exception
  {
  }
  
  /**
   * Reply to a get, tagged with the request's sequence number. If the loaded value hash equals the
   * one the client sent, only N and the sequence go out; otherwise V, the sequence, the version
   * and the value bytes.
   */
  private void writeGetResult(int seq, 
                              DistCacheEntry entry,
                              long hash)
    throws IOException
  {
    OutputStream os = _session.startBinaryMessage();
    
    try {
      if (entry.getValueHash() == hash) {
        os.write('N');
        IoUtil.writeInt(os, seq);
      }
      else {        
        os.write('V');
        IoUtil.writeInt(os, seq);
        IoUtil.writeLong(os, entry.getVersion());
        entry.getStream(os);
      }
    } finally {
      // Closing the stream ends the binary message, even when a write fails.
      IoUtil.close(os);
    }
  }
  
  /**
   * The topology message is the byte T followed by the topology as a Hessian object.
   */
  private void writeGetTopology(CacheTopology topology)
    throws IOException
  {
    OutputStream os = _session.startBinaryMessage();
    
    try {
      os.write('T');
      
      Hessian2Output hOut = new Hessian2Output(os);

      hOut.writeObject(topology);
      
      hOut.flushBuffer();
    } finally {
      IoUtil.close(os);
    }
  }

  /**
   * Waits for the entry load, then queues itself so that the queue's processor writes the reply.
   */
  private class GetListener 
    implements DistCacheLoadListener, CacheWriteItem
  {
    private final int _seq;
    private final DistCacheEntry _entry;
    private final long _hash;
    
    GetListener(int seq,
                DistCacheEntry entry,
                long hash)
    {
      _seq = seq;
      _entry = entry;
      _hash = hash;
    }
    
    @Override
    public void onLoad(DistCacheEntry entry)
    {
      // This offer does not block; when the queue is full the reply is dropped and the whole
      // session is closed.
      if (! _writeQueue.offer(this, false)) {
        log.warning(this + " cache write queue overflow");
        _session.close();
      }
    }

    @Override
    public void writeWebsocket()
    {
      // Write errors are only logged at fine level; the client then gets no reply for this
      // sequence.
      try {
        CacheServerListener.this.writeGetResult(_seq, _entry, _hash);
      } catch (Exception e) {
        log.log(Level.FINE, e.toString(), e);
      }
    }
  }
  
  private class GetTopologyItem
    implements CacheWriteItem
  {
    private final CacheTopology _topology;
    
    GetTopologyItem(CacheTopology topology)
    {
      _topology = topology;
    }
    
    @Override
    public void writeWebsocket()
    {
      try {
        CacheServerListener.this.writeGetTopology(_topology);
      } catch (Exception e) {
        log.log(Level.FINE, e.toString(), e);
      }
    }
  }
}
