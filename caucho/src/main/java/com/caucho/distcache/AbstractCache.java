/*
 * Puts object keys and values on DistCacheEntry entries from the current CacheStoreManager. Each
 * call serializes the key, prefixes the cache name's UTF-8 bytes, hashes the result with SHA-256
 * and asks the manager for that entry; values travel as Java-serialized bytes in both directions.
 * init must run first, because it binds the manager and the name hash; before it, every access
 * throws IllegalStateException. The shared CacheConfig holds the loader, writer and through flags:
 * get consults the loader and the mutators call the writer, with AbstractCacheBacking loaders and
 * writers handed the entry itself.
 */
package com.caucho.distcache;

import com.caucho.server.distcache.AbstractCacheBacking;
import com.caucho.server.distcache.CacheConfig;
import com.caucho.server.distcache.CacheLoaderCallback;
import com.caucho.server.distcache.CacheStoreManager;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.server.distcache.DistCacheSystem;
import com.caucho.server.distcache.HashManager;
import com.caucho.util.HashKey;
import com.caucho.util.L10N;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.CacheException;
import javax.cache.CacheLoader;
import javax.cache.CacheWriter;

/**
 * A named cache of the current server's distributed cache: keys and values are serializable
 * objects, stored by the hash of their serialized bytes.
 */
abstract public class AbstractCache
{
  private static final L10N L = new L10N(AbstractCache.class);

  /**
   * The setters only change this config, so a change takes effect on later calls.
   */
  private final CacheConfig _config = new CacheConfig();

  private String _name;
  private HashKey _cacheKey;
  /**
   * Null until init, and getEntry refuses to run while it is null.
   */
  private CacheStoreManager _cacheManager;

  public void setName(String name)
  {
    _name = name;
  }

  public void setCacheLoader(CacheLoader loader)
  {
    _config.setCacheLoader(loader);
  }

  public void setCacheWriter(CacheWriter writer)
  {
    _config.setCacheWriter(writer);
  }

  public void setReadThrough(boolean isReadThrough)
  {
    _config.setReadThrough(isReadThrough);
  }

  public void setWriteThrough(boolean isWriteThrough)
  {
    _config.setWriteThrough(isWriteThrough);
  }

  public void init()
  {
    // a cache made without a name shares the entries of its class
    if (_name == null)
      _name = getClass().getName();

    DistCacheSystem cacheSystem = DistCacheSystem.getCurrent();

    // Without a current DistCacheSystem this throws and leaves the cache uninitialized.
    if (cacheSystem == null)
      throw new IllegalStateException(L.l("{0} requires an active DistCacheSystem", this));

    _cacheManager = cacheSystem.getDistCacheManager();
    // Hash of the name, passed with every entry lookup.
    _cacheKey = new HashManager().generateHash(_name);
  }

  /**
   * The value of the key, or null; on a miss with read-through, the loader's value.
   */
  public Object get(Object key)
  {
    DistCacheEntry entry = getEntry(key);

    entry.load(_config);

    CacheLoader loader = _config.getCacheLoader();

    // a backing refreshes the entry on each get, so its changes from elsewhere show here
    if (_config.isReadThrough() && loader instanceof AbstractCacheBacking) {
      loadBacking(entry, (AbstractCacheBacking) loader);

      return readValue(entry);
    }

    Object value = readValue(entry);

    // On a miss with read-through and a plain CacheLoader, the loaded value is written into the
    // entry, so the next get finds it without the loader. A loader result that is null, or has a
    // null value, leaves the result null.
    if (value == null && _config.isReadThrough() && loader != null) {
      Cache.Entry<?,?> loaded = loader.load(key);

      if (loaded != null && loaded.getValue() != null) {
        value = loaded.getValue();

        try {
          entry.put(new ByteArrayInputStream(toBytes(value)));
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
    }

    return value;
  }

  public void put(Object key, Object value)
  {
    DistCacheEntry entry = getEntry(key);

    try {
      entry.put(new ByteArrayInputStream(toBytes(value)));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }

    // The writer is called only after the entry put succeeded; a value that cannot be serialized
    // fails before the entry or the writer sees it.
    writeThrough(entry, key, value);
  }

  /**
   * Puts the value and returns the value it replaced, or null.
   */
  public Object getAndPut(Object key, Object value)
  {
    DistCacheEntry entry = getEntry(key);

    try {
      InputStream is = entry.getAndPut(new ByteArrayInputStream(toBytes(value)));

      writeThrough(entry, key, value);

      // The old value is deserialized only after write-through; readObject closes the stream.
      return is != null ? readObject(is) : null;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Puts the value if the key's value is still that of version.
   */
  public boolean compareAndPut(Object key, long version, Object value)
  {
    DistCacheEntry entry = getEntry(key);

    // Loaded first so the version test sees the entry's current state; on a mismatch nothing is
    // written and the writer is not called.
    entry.load(_config);

    try {
      if (! entry.compareAndPut(version, new ByteArrayInputStream(toBytes(value))))
        return false;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }

    writeThrough(entry, key, value);

    return true;
  }

  /**
   * Waits for the backing's load at most its request timeout.
   */
  private void loadBacking(DistCacheEntry entry, AbstractCacheBacking backing)
  {
    // The latch of one ends the wait as soon as onLoad or onLoadFail runs, even on another thread.
    // For example, a request timeout of 5000 makes get wait up to five seconds; a timeout and a
    // failure both throw CacheException.
    LoadCallback cb = new LoadCallback();

    backing.load(entry, cb);

    try {
      if (! cb._latch.await(backing.getRequestTimeout(), TimeUnit.MILLISECONDS))
        throw new CacheException(L.l("{0} timed out loading {1}", this, entry));
    } catch (InterruptedException e) {
      throw new CacheException(e.toString(), e);
    }

    if (cb._isFail)
      throw new CacheException(L.l("{0} cannot load {1}", this, entry));
  }

  private void writeThrough(DistCacheEntry entry, Object key, Object value)
  {
    // An AbstractCacheBacking writer gets the entry itself; any other CacheWriter gets an Entry of
    // the original key and value. Without write-through, neither is called.
    if (_config.isWriteThrough() && _config.getCacheWriter() instanceof AbstractCacheBacking)
      ((AbstractCacheBacking) _config.getCacheWriter()).write(entry);
    else if (_config.isWriteThrough() && _config.getCacheWriter() != null)
      _config.getCacheWriter().write(new Entry(key, value));
  }

  public void remove(Object key)
  {
    DistCacheEntry entry = getEntry(key);

    entry.remove();

    // Same writer choice as writeThrough, but for deletion; the entry is removed locally first.
    if (_config.isWriteThrough() && _config.getCacheWriter() instanceof AbstractCacheBacking)
      ((AbstractCacheBacking) _config.getCacheWriter()).delete(entry);
    else if (_config.isWriteThrough() && _config.getCacheWriter() != null)
      _config.getCacheWriter().delete(key);
  }

  /**
   * The key's hash is that of the cache name and the key's serialized bytes, so equal keys give
   * the same entry on every server.
   */
  private DistCacheEntry getEntry(Object key)
  {
    if (_cacheManager == null)
      throw new IllegalStateException(L.l("{0} is not initialized", this));

    // For example, the name "users" (5 bytes) and a key that serializes to 20 bytes form a 25-byte
    // array, which hashes to a 32-byte key. The original key is passed along as well.
    byte []name = _name.getBytes(StandardCharsets.UTF_8);
    byte []keyBytes = toBytes(key);
    byte []bytes = new byte[name.length + keyBytes.length];

    System.arraycopy(name, 0, bytes, 0, name.length);
    System.arraycopy(keyBytes, 0, bytes, name.length, keyBytes.length);

    return _cacheManager.getCacheEntry(new HashKey(hash(bytes)), _cacheKey, key);
  }

  private static byte []hash(byte []bytes)
  {
    try {
      // Every Java platform must provide SHA-256, so this catch is not expected to run.
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A value that cannot be serialized surfaces as IllegalArgumentException.
   */
  private static byte []toBytes(Object value)
  {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);

      out.writeObject(value);
      out.close();

      return bos.toByteArray();
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static Object readValue(DistCacheEntry entry)
  {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      // A false result means no value, returned as null; the bytes are copied in full before
      // deserializing.
      if (! entry.getStream(bos))
        return null;

      return readObject(new ByteArrayInputStream(bos.toByteArray()));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object readObject(InputStream is)
    throws IOException
  {
    try {
      // A class missing from this class loader surfaces as IOException; the stream is closed
      // either way.
      return new ObjectInputStream(is).readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    } finally {
      is.close();
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _name + "]";
  }

  /**
   * Key and value pair handed to a plain CacheWriter.
   */
  private static class Entry implements Cache.Entry<Object,Object>
  {
    private final Object _key;
    private final Object _value;

    Entry(Object key, Object value)
    {
      _key = key;
      _value = value;
    }

    public Object getKey()
    {
      return _key;
    }

    public Object getValue()
    {
      return _value;
    }
  }

  private static class LoadCallback implements CacheLoaderCallback
  {
    private final CountDownLatch _latch = new CountDownLatch(1);
    /**
     * Set before countDown, so the thread that awaited the latch sees it.
     */
    private volatile boolean _isFail;

    @Override
    public void onLoad(DistCacheEntry entry)
    {
      _latch.countDown();
    }

    @Override
    public void onLoadFail(DistCacheEntry entry)
    {
      _isFail = true;
      _latch.countDown();
    }
  }
}
