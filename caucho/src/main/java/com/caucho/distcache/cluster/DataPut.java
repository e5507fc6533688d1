package com.caucho.distcache.cluster;

import com.caucho.vfs.StreamSource;

import java.io.Serializable;

/**
 * Reply of a data save: the stream of the saved data.
 */
public class DataPut implements Serializable
{
  private final StreamSource _source;

  /**
   * The source is kept as given.
   */
  public DataPut(StreamSource source)
  {
    _source = source;
  }

  public StreamSource getStreamSource()
  {
    return _source;
  }
}
