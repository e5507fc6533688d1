// Stand-in for the host server's free list: holds up to a fixed number of idle items.
package com.caucho.util;

import java.util.ArrayDeque;

public class FreeRing<T>
{
  private final int _size;
  private final ArrayDeque<T> _ring;

  public FreeRing(int size)
  {
    _size = size;
    _ring = new ArrayDeque<T>(size);
  }

  /**
   * Takes an idle item, or null when there is none.
   */
  public synchronized T allocate()
  {
    return _ring.pollFirst();
  }

  /**
   * Keeps the item; false when the ring is full.
   */
  public synchronized boolean free(T item)
  {
    if (_ring.size() >= _size)
      return false;

    _ring.addFirst(item);

    return true;
  }
}
