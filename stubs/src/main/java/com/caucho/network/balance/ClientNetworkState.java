// Stand-in for the host server's connection state of one address: one connection attempt at a
// time, and none for the recover time after a failure.
package com.caucho.network.balance;

import com.caucho.util.CurrentTime;

public class ClientNetworkState
{
  private final String _name;
  private final long _recoverTime;

  private long _failTime;
  private boolean _isConnecting;

  public ClientNetworkState(String name, long recoverTime)
  {
    _name = name;
    _recoverTime = recoverTime;
  }

  public synchronized boolean startConnection()
  {
    if (_isConnecting || CurrentTime.getCurrentTime() < _failTime + _recoverTime)
      return false;

    _isConnecting = true;

    return true;
  }

  public synchronized void completeConnection()
  {
    _isConnecting = false;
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
