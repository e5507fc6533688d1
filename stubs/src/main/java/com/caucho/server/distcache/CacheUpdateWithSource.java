// Stand-in for the host server's cache update with the stream of its value (null for none).
package com.caucho.server.distcache;

import com.caucho.vfs.StreamSource;

public class CacheUpdateWithSource extends MnodeUpdate
{
  private final StreamSource _source;

  public CacheUpdateWithSource(MnodeUpdate update, StreamSource source, int leaseOwner)
  {
    super(update, leaseOwner, 0);

    _source = source;
  }

  public StreamSource getStreamSource()
  {
    return _source;
  }
}
