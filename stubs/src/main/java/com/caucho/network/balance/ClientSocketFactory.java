// Stand-in for the host server's pool of client sockets to one server: opens real sockets, and
// takes the server for down for a while after a connect fails or an idle socket finds it closed.
package com.caucho.network.balance;

import com.caucho.util.CurrentTime;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientSocketFactory
{
  private static final Logger log
    = Logger.getLogger(ClientSocketFactory.class.getName());

  private final String _address;
  private final int _port;

  private long _connectTimeout = 5000L;
  private long _idleTimeout = 60000L;
  private long _failRecoverTime = 15000L;

  private final ArrayList<ClientSocket> _idleSockets = new ArrayList<ClientSocket>();

  private volatile long _failTime;
  private volatile int _sequence;

  public ClientSocketFactory(String address, int port)
  {
    _address = address;
    _port = port;
  }

  public String getAddress()
  {
    return _address + ":" + _port;
  }

  long getIdleTimeout()
  {
    return _idleTimeout;
  }

  int getSequence()
  {
    return _sequence;
  }

  /**
   * Opens a new socket to the server, or returns null when it cannot be reached.
   */
  public ClientSocket open()
  {
    Socket s = new Socket();

    try {
      s.connect(new InetSocketAddress(_address, _port), (int) _connectTimeout);
      s.setTcpNoDelay(true);

      return new ClientSocket(this, s, _sequence);
    } catch (IOException e) {
      log.log(Level.FINER, this + " " + e, e);

      try {
        s.close();
      } catch (IOException e1) {
      }

      fail();

      return null;
    }
  }

  public ClientSocket openIfHeartbeatActive()
  {
    return isHeartbeatActive() ? open() : null;
  }

  public void success()
  {
    _failTime = 0;
  }

  /**
   * Marks the server down; sockets opened before stop being valid.
   */
  public void fail()
  {
    _failTime = CurrentTime.getCurrentTime();
    _sequence++;
  }

  public boolean isHeartbeatActive()
  {
    long failTime = _failTime;

    if (failTime > 0 && CurrentTime.getCurrentTime() < failTime + _failRecoverTime)
      return false;

    for (ClientSocket socket : getIdleSockets()) {
      if (socket.isPeerClosed())
        return false;
    }

    return true;
  }

  synchronized void setIdle(ClientSocket socket, boolean isIdle)
  {
    _idleSockets.remove(socket);

    if (isIdle)
      _idleSockets.add(socket);
  }

  private synchronized ArrayList<ClientSocket> getIdleSockets()
  {
    return new ArrayList<ClientSocket>(_idleSockets);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getAddress() + "]";
  }
}
