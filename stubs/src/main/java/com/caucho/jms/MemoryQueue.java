// Stand-in for the host server's memory queue.
package com.caucho.jms;

import com.caucho.jms.queue.AbstractQueue;

public class MemoryQueue<E> extends AbstractQueue<E>
{
  public MemoryQueue(String name)
  {
    setName(name);
  }
}
