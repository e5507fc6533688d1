// Stand-in for the host server's concurrent list: a copy-on-write list that is safe to iterate
// while others add and remove.
package com.caucho.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class ConcurrentArrayList<E> extends CopyOnWriteArrayList<E>
{
  public ConcurrentArrayList(Class<E> type)
  {
  }
}
