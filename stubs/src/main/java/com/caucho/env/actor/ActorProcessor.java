// Stand-in for the host server's queue worker: processes the items of a queue one by one and is
// told when a batch starts and when the queue has run empty.
package com.caucho.env.actor;

public interface ActorProcessor<T>
{
  public String getThreadName();

  public void process(T item)
    throws Exception;

  public void onProcessComplete()
    throws Exception;

  public default void close()
  {
  }

  public void onProcessStart()
    throws Exception;
}
