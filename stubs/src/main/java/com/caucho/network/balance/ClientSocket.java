// Stand-in for the host server's client socket: one socket of a ClientSocketFactory, which can
// be switched to HMTP and kept idle in a pool.
package com.caucho.network.balance;

import com.caucho.util.CurrentTime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ClientSocket
{
  /** Sent first on a cluster port connection that carries HMTP. */
  public static final int HMTP = 'H';

  private final ClientSocketFactory _pool;
  private final Socket _s;
  private final int _sequence;
  private final InputStream _is;
  private final OutputStream _os;

  private long _idleStartTime;

  ClientSocket(ClientSocketFactory pool, Socket s, int sequence)
    throws IOException
  {
    _pool = pool;
    _s = s;
    _sequence = sequence;
    // closing the stream closes the whole client socket, so the check in close() runs first
    _is = new BufferedInputStream(s.getInputStream()) {
        @Override
        public void close()
        {
          ClientSocket.this.close();
        }
      };
    _os = s.getOutputStream();
  }

  public String getAddress()
  {
    return _pool.getAddress();
  }

  public String getDebugId()
  {
    return "client-" + _pool.getAddress() + "-" + _s.getLocalPort();
  }

  public InputStream getInputStream()
  {
    return _is;
  }

  public OutputStream getOutputStream()
  {
    return _os;
  }

  /**
   * Tells the server that HMTP packets follow: 'H', then 1 when the server answers only on other
   * connections (the login aside), 0 when it answers on this one.
   */
  public void switchToHmtp(boolean isUnidir)
    throws IOException
  {
    _os.write(HMTP);
    _os.write(isUnidir ? 1 : 0);
    _os.flush();
  }

  public long getIdleStartTime()
  {
    return _idleStartTime;
  }

  public void setIdleStartTime(long idleStartTime)
  {
    _idleStartTime = idleStartTime;
    _pool.setIdle(this, true);
  }

  public void clearIdleStartTime()
  {
    _idleStartTime = 0;
    _pool.setIdle(this, false);
  }

  /**
   * True after idling past the pool's idle timeout, or once the server has closed the socket.
   */
  public boolean isIdleExpired()
  {
    long idleStartTime = _idleStartTime;

    if (idleStartTime > 0
        && idleStartTime + _pool.getIdleTimeout() < CurrentTime.getCurrentTime()) {
      return true;
    }

    return isPeerClosed();
  }

  public boolean isPoolSequenceIdValid()
  {
    return _sequence == _pool.getSequence();
  }

  /**
   * The server sends nothing on an idle socket, so a read that ends the stream means it closed:
   * the pool then takes the server for down.
   */
  synchronized boolean isPeerClosed()
  {
    if (_s.isClosed())
      return true;

    try {
      if (_is.available() > 0)
        return false;

      _s.setSoTimeout(1);
      _is.mark(1);

      if (_is.read() >= 0) {
        _is.reset();
        return false;
      }
    } catch (SocketTimeoutException e) {
      return false;
    } catch (IOException e) {
    } finally {
      try {
        _s.setSoTimeout(0);
      } catch (IOException e) {
      }
    }

    _pool.fail();

    return true;
  }

  /**
   * Closes the socket, first noting whether the server had closed it.
   */
  public void close()
  {
    isPeerClosed();

    _pool.setIdle(this, false);

    try {
      _s.close();
    } catch (IOException e) {
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getDebugId() + "]";
  }
}
