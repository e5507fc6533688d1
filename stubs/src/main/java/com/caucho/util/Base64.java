// Stand-in for the host server's base64 codec.
package com.caucho.util;

public class Base64
{
  public static void encode(CharBuffer cb, byte []bytes, int offset, int length)
  {
    byte []data = new byte[length];

    System.arraycopy(bytes, offset, data, 0, length);

    cb.append(java.util.Base64.getEncoder().encodeToString(data));
  }

  public static String encodeFromByteArray(byte []bytes)
  {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }

  public static byte []decodeToByteArray(String s)
  {
    return java.util.Base64.getMimeDecoder().decode(s);
  }
}
