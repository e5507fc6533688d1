package com.caucho.network.listen;

import com.caucho.env.thread.ThreadPool;
import com.caucho.util.CurrentTime;
import com.caucho.vfs.JniSocketImpl;

/**
 * A connection accepted on a port. Between requests it is idle: a keepalive wake runs its next
 * request, a keepalive timeout closes it.
 */
public class TcpSocketLink
{
  private final TcpPort _port;
  private final JniSocketImpl _socket;
  private final Runnable _requestTask;

  private final long _idleStartTime;
  private final long _idleExpireTime;

  public TcpSocketLink(TcpPort port, JniSocketImpl socket, long idleTimeout,
                       Runnable requestTask)
  {
    _port = port;
    _socket = socket;
    _requestTask = requestTask;

    // Idle time starts when the link is built, so the expiry is fixed. With idleTimeout 30000 it
    // is the start plus 30000 ms.
    _idleStartTime = CurrentTime.getCurrentTimeActual();
    _idleExpireTime = _idleStartTime + idleTimeout;
  }

  public TcpPort getPort()
  {
    return _port;
  }

  public JniSocketImpl getSocket()
  {
    return _socket;
  }

  public long getIdleStartTime()
  {
    return _idleStartTime;
  }

  public long getIdleExpireTime()
  {
    return _idleExpireTime;
  }

  /**
   * Data arrived: the next request runs on a pool thread.
   */
  public void requestWakeKeepalive()
  {
    // This only schedules the task, so the next request runs later on a pool thread, not the
    // caller's.
    ThreadPool.getCurrent().schedule(_requestTask);
  }

  /**
   * A keepalive timeout only closes the socket, the same as a destroy.
   */
  public void requestTimeoutKeepalive()
  {
    requestDestroy();
  }

  public void requestDestroy()
  {
    _socket.close();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[port=" + _port.getPort() + "," + _socket + "]";
  }
}
