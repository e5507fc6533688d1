// Stand-in for the host server's security service: signs a user and nonce with the cluster
// system key, a setting given when the service is made.
package com.caucho.cloud.security;

import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityService extends AbstractResinSubSystem
{
  public static final int START_PRIORITY = 5;

  private final String _systemKey;

  public SecurityService(String systemKey)
  {
    _systemKey = systemKey;
  }

  public static SecurityService createAndAddService(String systemKey)
  {
    ResinSystem system = preCreate(SecurityService.class);

    SecurityService service = new SecurityService(systemKey);

    system.addService(SecurityService.class, service);

    return service;
  }

  public static SecurityService getCurrent()
  {
    return ResinSystem.getCurrentService(SecurityService.class);
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }

  public String signSystem(String uid, String nonce)
  {
    return sign(_systemKey, uid, nonce);
  }

  /**
   * The hex SHA-256 digest of the key, the user and the nonce.
   */
  public static String sign(String key, String uid, String nonce)
  {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");

      String text = key + ":" + uid + ":" + nonce;
      byte []hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));

      StringBuilder sb = new StringBuilder();

      for (byte b : hash) {
        sb.append(Character.forDigit((b >> 4) & 0xf, 16));
        sb.append(Character.forDigit(b & 0xf, 16));
      }

      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
