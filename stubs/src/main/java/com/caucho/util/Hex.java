// Stand-in for the host server's hex helpers.
package com.caucho.util;

public class Hex
{
  private static final char []DIGITS = "0123456789abcdef".toCharArray();

  /**
   * The hex digits of len bytes from offset, as far as the bytes go.
   */
  public static String toHex(byte []bytes, int offset, int len)
  {
    if (bytes == null)
      return "null";

    StringBuilder sb = new StringBuilder();

    for (int i = offset; i < offset + len && i < bytes.length; i++) {
      sb.append(DIGITS[(bytes[i] >> 4) & 0xf]);
      sb.append(DIGITS[bytes[i] & 0xf]);
    }

    return sb.toString();
  }

  /**
   * The first eight bytes as a big-endian long.
   */
  public static long toLong(byte []bytes)
  {
    long value = 0;

    for (int i = 0; i < 8 && i < bytes.length; i++) {
      value = (value << 8) | (bytes[i] & 0xff);
    }

    return value;
  }
}
