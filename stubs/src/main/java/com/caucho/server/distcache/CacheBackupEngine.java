// Stand-in for the host server's cache backup engine of a server without a backup tier: it
// keeps no copy.
package com.caucho.server.distcache;

import com.caucho.vfs.StreamSource;

public class CacheBackupEngine
{
  public void put(byte []keyHash, byte []cacheHash, MnodeUpdate update, StreamSource source)
  {
  }
}
