// Stand-in for the host server's local repository: files by sha1 and tags, in memory.
package com.caucho.env.repository;

import com.caucho.util.Hex;
import com.caucho.vfs.StreamSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepositorySpi
{
  private final ConcurrentHashMap<String,byte[]> _fileMap
    = new ConcurrentHashMap<String,byte[]>();

  private Map<String,RepositoryTagEntry> _tagMap = new HashMap<String,RepositoryTagEntry>();

  /**
   * Stores the stream's bytes and returns their sha1 in hex.
   */
  public String addFile(InputStream is)
    throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte []buffer = new byte[8192];
    int len;

    while ((len = is.read(buffer)) > 0) {
      bos.write(buffer, 0, len);
    }

    byte []data = bos.toByteArray();

    try {
      String sha1 = Hex.toHex(MessageDigest.getInstance("SHA-1").digest(data), 0, 20);

      _fileMap.put(sha1, data);

      return sha1;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean exists(String sha1)
  {
    return _fileMap.containsKey(sha1);
  }

  /**
   * Opens the file with the sha1, or returns null if there is none.
   */
  public StreamSource openFile(String sha1)
  {
    byte []data = _fileMap.get(sha1);

    return data != null ? new StreamSource(data) : null;
  }

  public synchronized Map<String,RepositoryTagEntry> getTagMap()
  {
    return new HashMap<String,RepositoryTagEntry>(_tagMap);
  }

  public synchronized void setTagMap(Map<String,RepositoryTagEntry> tagMap)
  {
    _tagMap = new HashMap<String,RepositoryTagEntry>(tagMap);
  }
}
