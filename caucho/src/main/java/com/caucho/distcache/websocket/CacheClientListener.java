/*
 * Client half of the cache protocol over one websocket session. Each request is one binary message
 * that starts with a code byte: 'G' get, 'P' put, 'D' delete or 'T' topology. The connection calls
 * onMessage for each reply. Gets wait in a map keyed by sequence number until a 'V' or 'N' reply.
 * If the send fails or the session closes, each waiting get is removed and handed back to the
 * topology's load with its retry count raised by one.
 */
package com.caucho.distcache.websocket;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.server.distcache.CacheLoaderCallback;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.util.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a client's requests to its server and handles the replies, in the codes that
 * CacheServerListener reads and writes.
 */
class CacheClientListener implements WebSocketMessageListener
{
  private static final Logger log
    = Logger.getLogger(CacheClientListener.class.getName());

  private final CacheWebSocketClient _client;
  private final WebSocketSession _session;

  /**
   * incrementAndGet makes the first sequence number 1.
   */
  private final AtomicInteger _seq = new AtomicInteger();
  /**
   * Whichever of reply, send failure or close removes a get first completes it, so each get is
   * completed at most once.
   */
  private final ConcurrentHashMap<Integer,PendingGet> _pendingGets
    = new ConcurrentHashMap<Integer,PendingGet>();

  CacheClientListener(CacheWebSocketClient client, WebSocketSession session)
  {
    _client = client;
    _session = session;
  }

  /**
   * Asks for the entry's value, sending the hash of the value the client has: the server answers
   * 'N' when it is the same, else 'V' with the version and the value.
   */
  void load(DistCacheEntry entry, CacheLoaderCallback cb, int retry)
  {
    int seq = _seq.incrementAndGet();

    // Registered before sending, so a reply that arrives quickly still finds it.
    _pendingGets.put(seq, new PendingGet(entry, cb, retry));

    try {
      OutputStream os = _session.startBinaryMessage();
      os.write('G');

      Hessian2Output hOut = new Hessian2Output(os);
      hOut.writeInt(seq);
      writeKey(hOut, entry);
      hOut.writeLong(entry.getValueHash());
      hOut.writeLong(entry.getVersion());
      hOut.flushBuffer();

      os.close();
    } catch (Exception e) {
      log.log(Level.FINER, e.toString(), e);

      // A failed send goes back to the topology for another try.
      fail(seq);
    }
  }

  void save(DistCacheEntry entry)
  {
    try {
      // The value is buffered whole before the message starts, so a failure reading it throws
      // before anything is sent.
      ByteArrayOutputStream value = new ByteArrayOutputStream();
      entry.getStream(value);

      OutputStream os = _session.startBinaryMessage();
      os.write('P');

      Hessian2Output hOut = new Hessian2Output(os);
      writeKey(hOut, entry);
      hOut.writeLong(entry.getVersion());
      hOut.writeBytes(value.toByteArray());
      hOut.flushBuffer();

      os.close();
    } catch (Exception e) {
      log.log(Level.FINE, this + " cannot write " + entry + ": " + e, e);
    }
  }

  void delete(DistCacheEntry entry)
  {
    try {
      OutputStream os = _session.startBinaryMessage();
      os.write('D');

      Hessian2Output hOut = new Hessian2Output(os);
      writeKey(hOut, entry);
      hOut.writeLong(entry.getVersion());
      hOut.flushBuffer();

      os.close();
    } catch (Exception e) {
      log.log(Level.FINE, this + " cannot delete " + entry + ": " + e, e);
    }
  }

  void loadTopology()
  {
    try {
      OutputStream os = _session.startBinaryMessage();
      os.write('T');
      os.close();
    } catch (Exception e) {
      log.log(Level.FINE, this + " cannot load topology: " + e, e);

      // On a failed send the topology is woken, since no 'T' reply will come.
      _client.getTopology().wake();
    }
  }

  private void writeKey(Hessian2Output hOut, DistCacheEntry entry)
    throws IOException
  {
    // Key fields go in a fixed order: key hash bytes, cache key hash bytes, then the key object.
    // The reader must read them in the same order.
    hOut.writeBytes(entry.getKeyHash().getHash());
    hOut.writeBytes(entry.getCacheKeyHash());
    hOut.writeObject(entry.getKey());
  }

  @Override
  public void onMessage(InputStream is)
    throws IOException
  {
    // The first byte is the reply code. Unknown codes and end of input (-1) are ignored.
    int code = is.read();

    if (code == 'V') {
      // A reply whose get was already failed or retried finds nothing and is dropped, its rest
      // unread.
      PendingGet get = _pendingGets.remove(IoUtil.readInt(is));

      if (get != null) {
        // The reply carries the version, then the value as the rest of the stream. putIfNewer
        // decides whether to keep it.
        get._entry.putIfNewer(IoUtil.readLong(is), is);
        get._cb.onLoad(get._entry);
      }
    }
    else if (code == 'N') {
      PendingGet get = _pendingGets.remove(IoUtil.readInt(is));

      // 'N' means the server's value hash matched, so the callback gets the entry as it is.
      if (get != null)
        get._cb.onLoad(get._entry);
    }
    else if (code == 'T') {
      // The topology arrives as one Hessian object.
      CacheTopology topology = (CacheTopology) new Hessian2Input(is).readObject();

      _client.getTopology().setTopology(topology);
    }
  }

  /**
   * Sends the gets still waiting to the next server.
   */
  @Override
  public void onClose()
  {
    // Iterates a copy of the keys while fail removes each entry.
    for (Integer seq : new ArrayList<Integer>(_pendingGets.keySet())) {
      fail(seq);
    }
  }

  void close()
  {
    _session.close();
  }

  private void fail(int seq)
  {
    PendingGet get = _pendingGets.remove(seq);

    // The retry count grows by one per failure, e.g. a get sent with retry 0 comes back to load
    // with retry 1.
    if (get != null)
      _client.getTopology().load(get._entry, get._cb, get._retry + 1);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _client + "]";
  }

  private static class PendingGet
  {
    private final DistCacheEntry _entry;
    private final CacheLoaderCallback _cb;
    private final int _retry;

    PendingGet(DistCacheEntry entry, CacheLoaderCallback cb, int retry)
    {
      _entry = entry;
      _cb = cb;
      _retry = retry;
    }
  }
}
