/*
 * A DataPut subtype with no state of its own; its public constructor forwards the value bytes and
 * stream unchanged.
 */
package com.caucho.distcache.cluster;

import com.caucho.vfs.StreamSource;

public class GlobalDataPut extends DataPut
{
  private GlobalDataPut()
  {
  }

  public GlobalDataPut(byte[] value,
                       StreamSource data)
  {
    super(value, data);
  }
}
