// Stand-in for the host server's cache hash: the SHA-256 digest of a name.
package com.caucho.server.distcache;

import com.caucho.util.HashKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashManager
{
  public HashKey generateHash(String name)
  {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");

      return new HashKey(digest.digest(name.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
