/*
 * Serializable query that names a cache key hash, a version and the asking server's index; it is
 * sent to a key's triad owner to fetch the entry. The private no-argument constructor gives a null
 * key, version 0 and server -1.
 */
package com.caucho.server.distcache;

import com.caucho.util.Hex;

import java.io.Serializable;

public class CacheGet implements Serializable
{
  private final byte []_key;
  private final long _version;
  private final int _server;
  
  private CacheGet()
  {
    _key = null;
    _version = 0;
    _server = -1;
  }
  
  public CacheGet(byte []key, long version, int server)
  {
    _key = key;
    
    _version = version;
    
    _server = server;
  }
  
  public byte []getKey()
  {
    return _key;
  }
  
  public long getVersion()
  {
    return _version;
  }
  
  public int getServer()
  {
    return _server;
  }
  
  @Override
  public String toString()
  {
    // Prints only the first four key bytes, in hex.
    return (getClass().getSimpleName()
            + "[key=" + Hex.toHex(_key, 0, 4)
            + ",version=" + _version
            + ",server=" + _server + "]");
  }
}
