// Stand-in for the host server's message selector: which queue entries a receiver takes.
package com.caucho.jms.queue;

public interface QueueEntrySelector
{
  public boolean isMatch(QueueEntry<?> entry);
}
