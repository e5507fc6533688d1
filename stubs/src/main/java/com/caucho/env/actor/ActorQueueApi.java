// Stand-in for the host server's actor queue: items offered here are processed in order by the
// queue's processors on other threads.
package com.caucho.env.actor;

public interface ActorQueueApi<T>
{
  /**
   * Offers the item, waiting while the queue is full.
   */
  public boolean offer(T item);

  /**
   * Offers the item; false if the queue is full and isWait is false.
   */
  public boolean offer(T item, boolean isWait);
}
