// Stand-in for the host server's cache entry: the local value of one key of a cache, its
// versioned puts and removes, and the calls to the cluster that keep it current.
package com.caucho.server.distcache;

import com.caucho.cloud.topology.TriadOwner;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.util.Hex;
import com.caucho.vfs.StreamSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DistCacheEntry
{
  private final CacheStoreManager _manager;
  private final HashKey _keyHash;
  private final HashKey _cacheKey;

  private volatile MnodeEntry _mnodeEntry = new MnodeEntry(new MnodeValue(0, 0, 0), 0);

  DistCacheEntry(CacheStoreManager manager, HashKey key, HashKey cacheKey)
  {
    _manager = manager;
    _keyHash = key;
    _cacheKey = cacheKey;
  }

  public HashKey getKeyHash()
  {
    return _keyHash;
  }

  public byte []getCacheKeyHash()
  {
    return _cacheKey != null ? _cacheKey.getHash() : null;
  }

  public TriadOwner getOwner()
  {
    return TriadOwner.getHashOwner(_keyHash.getHash());
  }

  public MnodeEntry getMnodeEntry()
  {
    return _mnodeEntry;
  }

  public long getValueHash()
  {
    return _mnodeEntry.getValueHash();
  }

  public long getVersion()
  {
    return _mnodeEntry.getVersion();
  }

  public void updateLease(int leaseOwner)
  {
    _mnodeEntry.setLeaseOwner(leaseOwner, CurrentTime.getCurrentTime());
  }

  public void clearLease()
  {
    _mnodeEntry.clearLease();
  }

  /**
   * True when the value differs from the local one and is not older.
   */
  public boolean isModified(MnodeValue value)
  {
    MnodeEntry entry = _mnodeEntry;

    return (entry.getVersion() < value.getVersion()
            || entry.getVersion() == value.getVersion()
               && entry.getValueHash() != value.getValueHash());
  }

  /**
   * The stream of the local value, or null without one.
   */
  public StreamSource getValueStream()
  {
    return _manager.getLocalDataManager().createDataSource(_mnodeEntry.getValueDataId());
  }

  /**
   * The entry as an update for a server that has requestVersion; the value's stream only when
   * asked for and that server's version differs.
   */
  public CacheUpdateWithSource loadCacheStream(long requestVersion, boolean isValueStream)
  {
    MnodeEntry entry = _mnodeEntry;
    StreamSource source = null;

    if (isValueStream && entry.getVersion() != requestVersion) {
      source = _manager.getLocalDataManager().createDataSource(entry.getValueDataId());
    }

    return new CacheUpdateWithSource(entry.getRemoteUpdate(), source, entry.getLeaseOwner());
  }

  public void putLocalValue(MnodeUpdate update, long valueDataId, Object value)
  {
    MnodeEntry entry = new MnodeEntry(update, valueDataId);

    _mnodeEntry = entry;

    _manager.getDataBacking().saveRow(new CacheData(_keyHash, _cacheKey, entry));
  }

  /**
   * Writes the local value to the stream; false without a value.
   */
  public boolean getStream(OutputStream os)
    throws IOException
  {
    StreamSource source = getValueStream();
    InputStream is = source != null ? source.openInputStream() : null;

    if (is == null)
      return false;

    try {
      copy(is, os);
    } finally {
      is.close();
    }

    return true;
  }

  /**
   * Brings a newer value from the cluster.
   */
  public void load(CacheConfig config)
  {
    _manager.getCacheEngine().get(this, config);
  }

  /**
   * Puts the value here and sends it to the cluster.
   */
  public void put(InputStream is)
    throws IOException
  {
    MnodeUpdate update;

    synchronized (this) {
      byte []data = readAll(is);
      long dataId = _manager.getDataBacking().saveData(new StreamSource(data), data.length);

      update = new MnodeUpdate(valueHash(data), data.length, nextVersion(getVersion()));

      putLocalValue(update, dataId, null);
    }

    _manager.getCacheEngine().put(this, update);
  }

  public void remove()
  {
    MnodeUpdate update;

    synchronized (this) {
      update = new MnodeUpdate(0, 0, nextVersion(getVersion()));

      putLocalValue(update, 0, null);
    }

    _manager.getCacheEngine().put(this, update);
  }

  /**
   * Puts the value in the cluster and returns the stream of the value it replaced, or null.
   */
  public InputStream getAndPut(InputStream is)
    throws IOException
  {
    byte []data = readAll(is);
    long dataId = _manager.getDataBacking().saveData(new StreamSource(data), data.length);
    MnodeUpdate update = new MnodeUpdate(valueHash(data), data.length, nextVersion(getVersion()));

    return _manager.getCacheEngine().getAndPut(this, update, dataId);
  }

  /**
   * Puts the value in the cluster if the cluster's value is still that of version.
   */
  public boolean compareAndPut(long version, InputStream is)
    throws IOException
  {
    MnodeEntry entry = _mnodeEntry;

    if (entry.getVersion() != version)
      return false;

    byte []data = readAll(is);
    long dataId = _manager.getDataBacking().saveData(new StreamSource(data), data.length);
    MnodeUpdate update = new MnodeUpdate(valueHash(data), data.length, nextVersion(version));

    return _manager.getCacheEngine().compareAndPut(this, entry.getValueHash(), update, dataId);
  }

  /**
   * Stores the update here and returns the data id of the value it replaced.
   */
  public synchronized long getAndPutLocal(MnodeUpdate update, StreamSource source)
  {
    long oldDataId = _mnodeEntry.getValueDataId();

    putNewest(update, source);

    return oldDataId;
  }

  /**
   * Stores the update here when the local value hash is testValueHash.
   */
  public synchronized boolean compareAndPutLocal(long testValueHash, MnodeUpdate update,
                                                 StreamSource source)
  {
    if (_mnodeEntry.getValueHash() != testValueHash)
      return false;

    putNewest(update, source);

    return true;
  }

  /**
   * Stores the update as the newest version here.
   */
  private void putNewest(MnodeUpdate update, StreamSource source)
  {
    long version = Math.max(update.getVersion(), getVersion() + 1);
    long dataId = source != null ? _manager.getDataBacking().saveData(source, -1) : 0;

    putLocalValue(new MnodeUpdate(update.getValueHash(), update.getValueLength(), version,
                                  update),
                  dataId, null);
  }

  /**
   * A version above both version and the clock, so a later put on another server is newer.
   */
  private static long nextVersion(long version)
  {
    return Math.max(version, CurrentTime.getCurrentTime()) + 1;
  }

  private static byte []readAll(InputStream is)
    throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    copy(is, bos);

    return bos.toByteArray();
  }

  private static void copy(InputStream is, OutputStream os)
    throws IOException
  {
    byte []buffer = new byte[8192];
    int len;

    while ((len = is.read(buffer)) > 0) {
      os.write(buffer, 0, len);
    }
  }

  /**
   * The first eight bytes of the data's SHA-256, never 0, which stands for no value.
   */
  private static long valueHash(byte []data)
  {
    try {
      long hash = Hex.toLong(MessageDigest.getInstance("SHA-256").digest(data));

      return hash != 0 ? hash : 1;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _keyHash + "]";
  }

  /**
   * The key object of the entry, when the cache that made it gave one.
   */
  public Object getKey()
  {
    return _keyObject;
  }

  void setKey(Object key)
  {
    if (key != null)
      _keyObject = key;
  }

  /**
   * Brings a newer value from the cluster with its cache's configuration, then tells the
   * listener.
   */
  public void load(DistCacheLoadListener listener)
  {
    load(_manager.getCache(_cacheKey));

    listener.onLoad(this);
  }

  /**
   * Puts the value, or removes with an empty stream, when version is newer than the local one.
   */
  public void putIfNewer(long version, InputStream is)
    throws IOException
  {
    MnodeUpdate update;

    synchronized (this) {
      if (version <= getVersion())
        return;

      byte []data = readAll(is);
      long dataId = 0;

      if (data.length > 0) {
        dataId = _manager.getDataBacking().saveData(new StreamSource(data), data.length);
        update = new MnodeUpdate(valueHash(data), data.length, version);
      }
      else
        update = new MnodeUpdate(0, 0, version);

      putLocalValue(update, dataId, null);
    }

    _manager.getCacheEngine().put(this, update);
  }

  private volatile Object _keyObject;
}
