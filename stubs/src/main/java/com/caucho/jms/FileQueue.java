// Stand-in for the host server's configured file queue; entries are kept in memory.
package com.caucho.jms;

import com.caucho.jms.queue.AbstractQueue;

public class FileQueue<E> extends AbstractQueue<E>
{
}
