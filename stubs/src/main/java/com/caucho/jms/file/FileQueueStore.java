// Stand-in for the host server's file queue store; the file queues here keep their entries in
// memory, so it stores nothing.
package com.caucho.jms.file;

public class FileQueueStore
{
  public static FileQueueStore create()
  {
    return new FileQueueStore();
  }
}
