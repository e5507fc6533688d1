// Stand-in for the host server's triad owner: which of the triad's three servers (A, B, C) is
// primary, secondary and tertiary for a key.
package com.caucho.cloud.topology;

public enum TriadOwner
{
  A_B(0, 1, 2),
  A_C(0, 2, 1),
  B_A(1, 0, 2),
  B_C(1, 2, 0),
  C_A(2, 0, 1),
  C_B(2, 1, 0);

  private final int _primary;
  private final int _secondary;
  private final int _tertiary;

  TriadOwner(int primary, int secondary, int tertiary)
  {
    _primary = primary;
    _secondary = secondary;
    _tertiary = tertiary;
  }

  public int getPrimaryIndex()
  {
    return _primary;
  }

  public int getSecondaryIndex()
  {
    return _secondary;
  }

  public int getTertiaryIndex()
  {
    return _tertiary;
  }

  /**
   * Picks the owner of a key from the key's hash.
   */
  public static TriadOwner getHashOwner(byte []hash)
  {
    int value = 0;

    for (byte b : hash) {
      value = 31 * value + (b & 0xff);
    }

    TriadOwner []owners = values();

    return owners[(value & 0x7fffffff) % owners.length];
  }

  public int getPrimary()
  {
    return _primary;
  }
}
