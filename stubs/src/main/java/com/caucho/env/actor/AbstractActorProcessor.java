// Stand-in for the host server's base queue worker: nothing to do at the end of a batch or on
// close.
package com.caucho.env.actor;

public abstract class AbstractActorProcessor<T> implements ActorProcessor<T>
{
  @Override
  public String getThreadName()
  {
    return toString();
  }

  @Override
  public void onProcessComplete()
    throws Exception
  {
  }

  @Override
  public void close()
  {
  }

  @Override
  public void onProcessStart()
    throws Exception
  {
  }
}
