// Stand-in for the host server's cache configuration: the loader and writer of a cache and
// whether reads and writes go through them.
package com.caucho.server.distcache;

import javax.cache.CacheLoader;
import javax.cache.CacheWriter;

public class CacheConfig
{
  private CacheLoader _cacheLoader;
  private CacheWriter _cacheWriter;
  private boolean _isReadThrough;
  private boolean _isWriteThrough;

  public CacheLoader getCacheLoader()
  {
    return _cacheLoader;
  }

  public void setCacheLoader(CacheLoader loader)
  {
    _cacheLoader = loader;
  }

  public CacheWriter getCacheWriter()
  {
    return _cacheWriter;
  }

  public void setCacheWriter(CacheWriter writer)
  {
    _cacheWriter = writer;
  }

  public boolean isReadThrough()
  {
    return _isReadThrough;
  }

  public void setReadThrough(boolean isReadThrough)
  {
    _isReadThrough = isReadThrough;
  }

  public boolean isWriteThrough()
  {
    return _isWriteThrough;
  }

  public void setWriteThrough(boolean isWriteThrough)
  {
    _isWriteThrough = isWriteThrough;
  }
}
