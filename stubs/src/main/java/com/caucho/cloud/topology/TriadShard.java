// Stand-in for the host server's triad shard: one item for each triad owner, chosen by the owner
// of a key.
package com.caucho.cloud.topology;

import java.nio.charset.StandardCharsets;

public class TriadShard<T>
{
  private final T []_items;

  /**
   * The items in the order of TriadOwner.values().
   */
  public TriadShard(T []items)
  {
    _items = items;
  }

  public T get(TriadOwner owner)
  {
    return _items[owner.ordinal()];
  }

  public T get(byte []hash)
  {
    return get(TriadOwner.getHashOwner(hash));
  }

  public T get(String key)
  {
    return get(key.getBytes(StandardCharsets.UTF_8));
  }
}
