// Stand-in for the host server's HMTP client: connects to a server's cluster port, logs in with
// a signature made with the password, and sends queries and waits for their answers.
package com.caucho.hmtp;

import com.caucho.bam.BamError;
import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.bam.stream.AbstractMessageStream;
import com.caucho.cloud.security.SecurityService;
import com.caucho.network.balance.ClientSocket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Opens a plain TCP socket to the URL's host and port and writes the HMTP byte and a 0 itself,
 * where the host server's client opens a WebSocket over HTTP.
 */
public class HmtpClient
{
  private final URI _url;

  private String _virtualHost;
  private Socket _s;
  private HmtpWebSocketReader _in;
  private HmtpWebSocketWriter _out;
  private String _address;
  private long _queryId;

  public HmtpClient(String url)
  {
    _url = URI.create(url);
  }

  public void setVirtualHost(String virtualHost)
  {
    _virtualHost = virtualHost;
  }

  public String getAddress()
  {
    return _address;
  }

  public void connect(String user, String password)
  {
    try {
      _s = new Socket();
      _s.connect(new InetSocketAddress(_url.getHost(), _url.getPort()), 5000);

      OutputStream os = _s.getOutputStream();
      os.write(ClientSocket.HMTP);
      os.write(0);

      _in = new HmtpWebSocketReader(new BufferedInputStream(_s.getInputStream()));
      _out = new HmtpWebSocketWriter(os);
      _out.setAddress(_virtualHost);
    } catch (IOException e) {
      RemoteConnectionFailedException exn
        = new RemoteConnectionFailedException(this + " " + e);
      exn.initCause(e);
      throw exn;
    }

    String nonce = String.valueOf(System.currentTimeMillis());
    String signature = SecurityService.sign(password, user, nonce);

    AuthQuery auth = new AuthQuery(user, new SignedCredentials(user, nonce, signature));

    AuthResult result = (AuthResult) query(null, auth);

    _address = result.getAddress();
  }

  /**
   * Sends the query and waits for its answer; an error answer is thrown as its exception.
   */
  public Serializable query(String to, Serializable payload)
  {
    long id = ++_queryId;

    _out.query(id, to, _address, payload);

    AnswerStream answer = new AnswerStream(id);

    try {
      while (! answer.isDone()) {
        if (! _in.readPacket(answer))
          throw new RemoteConnectionFailedException(this + " connection closed");
      }
    } catch (IOException e) {
      RemoteConnectionFailedException exn
        = new RemoteConnectionFailedException(this + " " + e);
      exn.initCause(e);
      throw exn;
    }

    if (answer.getError() != null)
      throw answer.getError().createException();

    return answer.getResult();
  }

  public void close()
  {
    try {
      if (_s != null)
        _s.close();
    } catch (IOException e) {
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _url + "]";
  }

  private static class AnswerStream extends AbstractMessageStream
  {
    private final long _id;

    private boolean _isDone;
    private Serializable _result;
    private BamError _error;

    AnswerStream(long id)
    {
      _id = id;
    }

    boolean isDone()
    {
      return _isDone;
    }

    Serializable getResult()
    {
      return _result;
    }

    BamError getError()
    {
      return _error;
    }

    @Override
    public void queryResult(long id, String to, String from, Serializable payload)
    {
      if (id == _id) {
        _isDone = true;
        _result = payload;
      }
    }

    @Override
    public void queryError(long id, String to, String from, Serializable payload,
                           BamError error)
    {
      if (id == _id) {
        _isDone = true;
        _error = error;
      }
    }
  }
}
