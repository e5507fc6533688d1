// Stand-in for the host server's cache backing: the data store of a server and the rows of its
// entries, in memory.
package com.caucho.env.distcache;

import com.caucho.server.distcache.CacheData;
import com.caucho.server.distcache.DataStore;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class CacheDataBacking
{
  private static final int PAGE_SIZE = 256;

  private final DataStore _dataStore = new DataStore();

  private final ConcurrentHashMap<HashKey,CacheData> _rows
    = new ConcurrentHashMap<HashKey,CacheData>();

  public DataStore getDataStore()
  {
    return _dataStore;
  }

  /**
   * Stores the bytes of the source and returns their data id.
   */
  public long saveData(StreamSource source, int length)
  {
    try {
      InputStream is = source.openInputStream();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      if (is != null) {
        try {
          byte []buffer = new byte[8192];
          int len;

          while ((len = is.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
          }
        } finally {
          is.close();
        }
      }

      return _dataStore.save(bos.toByteArray());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public void saveRow(CacheData row)
  {
    _rows.put(row.getKey(), row);
  }

  /**
   * The latest access time of the stored rows, 0 without rows.
   */
  public long getStartupLastUpdateTime()
  {
    long lastTime = 0;

    for (CacheData row : _rows.values()) {
      lastTime = Math.max(lastTime, row.getAccessTime());
    }

    return lastTime;
  }

  /**
   * The page at offset of the rows accessed at accessTime or later, oldest first; null past the
   * last row.
   */
  public ArrayList<CacheData> getUpdates(long accessTime, int offset)
  {
    ArrayList<CacheData> rows = new ArrayList<CacheData>();

    for (CacheData row : _rows.values()) {
      if (accessTime <= row.getAccessTime())
        rows.add(row);
    }

    if (rows.size() <= offset)
      return null;

    Collections.sort(rows, new Comparator<CacheData>() {
      public int compare(CacheData a, CacheData b)
      {
        return Long.compare(a.getAccessTime(), b.getAccessTime());
      }
    });

    int end = Math.min(rows.size(), offset + PAGE_SIZE);

    return new ArrayList<CacheData>(rows.subList(offset, end));
  }
}
