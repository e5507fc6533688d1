/*
 * Serializable message that carries a cache key's hashes, flags, version, timeouts and lease
 * owner, with an optional stream of value bytes. All fields are final and set once in a
 * constructor. The copy constructor keeps the metadata, drops the stream and sets the resend flag,
 * so a copied message carries metadata but no data.
 */
package com.caucho.server.distcache;

import com.caucho.util.Hex;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Cache update request
 */
public class CachePut implements Serializable
{
  private final byte []_keyHash;
  
  /**
   * Null when the put carries no value; the receiving code then saves no data.
   */
  private final byte []_valueHash;
  private final byte []_cacheHash;
  
  private final int _flags;
  private final long _version;
  private final long _expireTimeout;
  private final long _idleTimeout;
  private final long _leaseTimeout;
  private final long _localReadTimeout;
  
  private final int _leaseOwner;
  
  /**
   * Optional value bytes sent with the message; localPut closes this source after saving.
   */
  private final StreamSource _data;
  
  private final boolean _isResend;
  
  /**
   * Sets null hashes, zero timeouts and a lease owner of -1.
   */
  protected CachePut()
  {
    _keyHash = null;
    _valueHash = null;
    _cacheHash = null;
    
    _flags = 0;
    _version = 0;
    _data = null;
    
    _expireTimeout = 0;
    _idleTimeout = 0;
    _leaseTimeout = 0;
    _localReadTimeout = 0;
    
    _leaseOwner = -1;
    
    _isResend = false;
  }
  
  public CachePut(byte []keyHash,
                  byte []valueHash,
                  byte []cacheHash,
                  int flags,
                  long version,
                  long expireTimeout,
                  long idleTimeout,
                  long leaseTimeout,
                  long localReadTimeout,
                  int leaseOwner,
                  StreamSource data,
                  boolean isResend)
  {
    _keyHash = keyHash;
    _valueHash = valueHash;
    _cacheHash = cacheHash;
    
    _flags = flags;
    _version = version;
    _expireTimeout = expireTimeout;
    _idleTimeout = idleTimeout;
    _localReadTimeout = localReadTimeout;
    _leaseTimeout = leaseTimeout;
    
    _leaseOwner = leaseOwner;
    
    _data = data;
    
    // A zero version prints the current stack trace to standard error; construction still goes
    // ahead.
    if (_version == 0) {
      Thread.dumpStack();
    }

    _isResend = isResend;
  }
  
  /**
   * The stream is always set to null in the copy, so a forwarded put carries only metadata.
   */
  public CachePut(CachePut oldPut, boolean isResend)
  {
    this(oldPut.getKeyHash(),
         oldPut.getValueHash(),
         oldPut.getCacheHash(),
         oldPut.getFlags(),
         oldPut.getVersion(),
         oldPut.getExpireTimeout(),
         oldPut.getIdleTimeout(),
         oldPut.getLeaseTimeout(),
         oldPut.getLocalReadTimeout(),
         oldPut.getLeaseOwner(),
         null,
         isResend);
  }
  
  public byte []getKeyHash()
  {
    return _keyHash;
  }
  
  public byte []getValueHash()
  {
    return _valueHash;
  }

  public byte []getCacheHash()
  {
    return _cacheHash;
  }

  public int getFlags()
  {
    return _flags;
  }

  public long getVersion()
  {
    return _version;
  }

  public long getExpireTimeout()
  {
    return _expireTimeout;
  }

  public long getIdleTimeout()
  {
    return _idleTimeout;
  }

  public long getLocalReadTimeout()
  {
    return _localReadTimeout;
  }

  public long getLeaseTimeout()
  {
    return _leaseTimeout;
  }

  public int getLeaseOwner()
  {
    return _leaseOwner;
  }
  
  public StreamSource getStreamSource()
  {
    return _data;
  }

  /**
   * Returns null when no data is attached, rather than an empty stream.
   */
  public InputStream getInputStream()
    throws IOException
  {
    if (_data != null)
      return _data.getInputStream();
    else
      return null;
  }
  
  public boolean isResend()
  {
    return _isResend;
  }

  @Override
  public String toString()
  {
    // Prints only the first four bytes of each hash in hex, keeping log lines short.
    return getClass().getSimpleName()
           + "[key=" + Hex.toHex(_keyHash, 0, 4)
           + ",value=" + (_valueHash != null ? Hex.toHex(_valueHash, 0, 4) : null)
           + ",flags=" + Integer.toHexString(_flags)
           + ",version=" + _version
           + ",lease=" + _leaseOwner
           + ",source=" + _data
           + "]";
  }
}
