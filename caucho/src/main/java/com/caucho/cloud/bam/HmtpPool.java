/*
 * Keeps idle outgoing HMTP streams for one cluster server so they can be reused instead of
 * reconnecting; create stores one pool per cloud server and hands that same pool to later callers.
 */
package com.caucho.cloud.bam;

import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.util.FreeRing;

public class HmtpPool
{
  /**
   * Capacity of the free ring; a stream freed when the ring already holds this many is closed.
   */
  private static final int IDLE_MAX = 16;
  
  private final ClusterServer _server;
  private final FreeRing<HmtpStream> _freeList;

  private HmtpPool(ClusterServer server, int idleMax)
  {
    _server = server;
    
    _freeList = new FreeRing<HmtpStream>(idleMax);
  }
  
  public static HmtpPool create(ClusterServer server, int threadMax)
  {
    CloudServer cServer = server.getCloudServer();
    
    HmtpPool pool = cServer.getData(HmtpPool.class);
    
    if (pool == null) {
      // XXX: double idleMax?
      pool = new HmtpPool(server, IDLE_MAX);
    
      cServer.putDataIfAbsent(pool);
      
      // Re-reads the stored data instead of returning the new instance, so the caller gets
      // whatever pool the server holds after the put.
      pool = cServer.getData(HmtpPool.class);
    }
    
    return pool;
  }

  HmtpStream allocate()
  {
    HmtpStream hmtpStream = _freeList.allocate();
    
    if (hmtpStream == null) {
      return null;
    }

    // A stream from an older socket pool, or one idle too long, is closed rather than reused; only
    // one stale stream is discarded per call, and null tells the caller to open a fresh
    // connection.
    if (hmtpStream.getSocketPool() != _server.getClusterSocketPool()
        || hmtpStream.isIdleExpired()) {
      hmtpStream.close();
      return null;
    }

    return hmtpStream;
  }

  void free(HmtpStream hmtpStream, long idleStartTime)
  {
    // The given time becomes the stream's idle start, which later decides idle expiry in allocate.
    hmtpStream.setIdleStartTime(idleStartTime);
    
    if (! _freeList.free(hmtpStream)) {
      hmtpStream.close();
    }
  }

  public void clear()
  {
    HmtpStream stream;

    while ((stream = _freeList.allocate()) != null) {
      stream.close();
    }
  }
  
  public void close()
  {
    clear();
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[]";
  }
}
