// Stand-in for the host server's file queue, named by its hash; entries are kept in memory.
package com.caucho.jms.file;

import com.caucho.jms.queue.AbstractQueue;
import com.caucho.util.Hex;

public class FileQueueImpl<E> extends AbstractQueue<E>
{
  public FileQueueImpl(byte []queueHash)
  {
    setName(Hex.toHex(queueHash, 0, queueHash.length));
  }
}
