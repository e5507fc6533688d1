/*
 * StreamSource that reads a cache value from a DataStore, found by its value hash. getInputStream
 * and openInputStream both ask the store to open the stream on every call, so the source itself
 * holds no stream between reads.
 */
package com.caucho.distcache.cluster;

import com.caucho.server.distcache.DataStore;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * StreamSource reading from the disk-cache.
 */
public class DataStreamSource extends StreamSource
{
  private HashKey _valueHash;

  private DataStore _dataBacking;

  public DataStreamSource(HashKey valueHash, DataStore dataBacking)
  {
    _valueHash = valueHash;

    _dataBacking = dataBacking;

    // The fields are assigned first, but a null store still fails construction here instead of at
    // the first read.
    if (dataBacking == null)
      throw new NullPointerException();
  }
  
  @Override
  public InputStream getInputStream()
    throws IOException
  {
    return openInputStream();
  }
  
  @Override
  public InputStream openInputStream()
    throws IOException
  {
    return _dataBacking.openInputStream(_valueHash);
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName() + "["
            + _valueHash + "," + _dataBacking + "]");
  }
}
