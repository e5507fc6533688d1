// Stand-in for the host server's connection state of one address: no connection attempt for
// the recover time after a failure.
package com.caucho.network.balance;

import com.caucho.util.CurrentTime;

public class ClientNetworkState
{
  private final String _name;
  private final long _recoverTime;

  private long _failTime;

  public ClientNetworkState(String name, long recoverTime)
  {
    _name = name;
    _recoverTime = recoverTime;
  }

  public synchronized boolean startConnection()
  {
    return CurrentTime.getCurrentTime() >= _failTime + _recoverTime;
  }

  public void completeConnection()
  {
  }

  public synchronized void onSuccess()
  {
    _failTime = 0;
  }

  public synchronized void onFail()
  {
    _failTime = CurrentTime.getCurrentTime();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _name + "]";
  }
}
