/*
 * Opens an authenticated HMTP session over a pooled client socket. The constructor switches the
 * socket to HMTP, wraps its streams in a WebSocket reader and writer, and immediately runs an auth
 * query, closing everything if that fails. Writes are buffered, so callers must flush the writer
 * to send. Pool code uses the idle-time and expiry methods to decide whether the stream may be
 * reused, and close releases the reader, writer and socket.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.NotAuthorizedException;
import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.stream.AbstractMessageStream;
import com.caucho.cloud.security.SecurityService;
import com.caucho.hmtp.AuthQuery;
import com.caucho.hmtp.AuthResult;
import com.caucho.hmtp.HmtpWebSocketReader;
import com.caucho.hmtp.HmtpWebSocketWriter;
import com.caucho.hmtp.SignedCredentials;
import com.caucho.network.balance.ClientSocket;
import com.caucho.network.balance.ClientSocketFactory;
import com.caucho.util.CurrentTime;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages an outgoing hmtp connection.
 */
public class HmtpStream
{
  private static final Logger log
    = Logger.getLogger(HmtpStream.class.getName());

  /**
   * Taken from the socket at construction and used only in toString.
   */
  private String _address;
  private final ClientSocketFactory _socketPool;
  
  private ClientSocket _stream;
  private HmtpWebSocketReader _in;
  private HmtpWebSocketWriter _out;
  
  public HmtpStream(ClientSocketFactory socketPool,
                    ClientSocket stream, 
                    Broker broker,
                    SecurityService security)
    throws IOException
  {
    _socketPool = socketPool;
    _stream = stream;
    
    _address = stream.getAddress();

    _stream.switchToHmtp(true);

    _in = new HmtpWebSocketReader(_stream.getInputStream());
    _out = new HmtpWebSocketWriter(_stream.getOutputStream());

    _out.setAddress(stream.getDebugId());

    // With autoflush off, queued packets leave only on an explicit flush, such as the one after
    // the auth query and the worker's flush when processing completes.
    _out.setAutoFlush(false);

    init(broker, security);
  }
  
  ClientSocketFactory getSocketPool()
  {
    return _socketPool;
  }
  
  public HmtpWebSocketReader getHmtpReader()
  {
    return _in;
  }
  
  public HmtpWebSocketWriter getHmtpWriter()
  {
    return _out;
  }
  
  public long getIdleStartTime()
  {
    return _stream.getIdleStartTime();
  }
  
  public void setIdleStartTime(long idleStartTime)
  {
    _stream.setIdleStartTime(idleStartTime);
  }
  
  public void clearIdleStartTime()
  {
    _stream.clearIdleStartTime();
  }
  
  /**
   * True when the socket's idle time has expired or its pool sequence id is no longer valid;
   * either makes the pool discard it.
   */
  public boolean isIdleExpired()
  {
    boolean isIdleExpired = _stream.isIdleExpired();
    boolean isPoolSequenceInvalid = ! _stream.isPoolSequenceIdValid();
    
    if (isIdleExpired || isPoolSequenceInvalid) {
      return true;
    }
    else {
      return false;
    }
  }
  
  private void init(Broker broker, SecurityService security)
    throws IOException
  {
    // closeStream is cleared only after authenticate returns, so any exception, checked or not,
    // closes the reader, writer and socket before propagating.
    HmtpStream closeStream = this;
    
    try {
      authenticate(broker, security);
      
      closeStream = null;
    } finally {
      if (closeStream != null) {
        closeStream.close();
      }
    }
  }

  private void authenticate(Broker broker, SecurityService security)
    throws IOException
  {
    try {
      HmtpWebSocketReader in = getHmtpReader();
      HmtpWebSocketWriter out = getHmtpWriter();

      String uid = "";
      
      // The nonce is the current time as a decimal string, signed by the security service together
      // with the uid.
      String nonce = String.valueOf(CurrentTime.getCurrentTime());
      String signature = security.signSystem(uid, nonce);
      
      SignedCredentials credentials
        = new SignedCredentials(uid, nonce, signature);
      
      AuthCallback authCallback = new AuthCallback();
      AuthQuery authQuery = new AuthQuery(uid, credentials);
      
      // Auth is the first query on a new connection, so a fixed id of 1 is used.
      long id = 1;

      out.query(id, null, broker.getAddress(), authQuery);
      
      // Needed because autoflush is off; without it the query stays in the buffer while readPacket
      // waits.
      out.flush();

      // XXX: timeout
      if (! in.readPacket(authCallback)) {
        String msg = this + " hmux connection failed";
        log.warning(msg);
        
        throw new RemoteConnectionFailedException(msg);
      }

      AuthResult result = authCallback.getAuthResult();
      
      // A null result means the packet read set no AuthResult, which is treated as a refused
      // login.
      if (result != null) {
        String address = result.getAddress();
        
        if (log.isLoggable(Level.FINEST)) {
          log.finest(this + " hmux authentication success -> " + address);
        }
      }
      else {
        String msg = (this + " hmux authentication failed,"
                      + " please check server for log messages");
        log.warning(msg);
        
        throw new NotAuthorizedException(msg);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void close()
  {
    _in.close();
    _out.close();
    _stream.close();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "," + _stream + "]";
  }
  //
  // auth callback
  //
  
  static class AuthCallback extends AbstractMessageStream
  {
    private AuthResult _authResult;
    public AuthCallback()
    {
    }
    
    public AuthResult getAuthResult()
    {
      return _authResult;
    }
    
    @Override
    public void queryResult(long id,
                            String to,
                            String from,
                            Serializable payload)
    {
      if (payload instanceof AuthResult) {
        _authResult = (AuthResult) payload;
      }
      else {
        throw new IllegalStateException("unknown payload: " + payload);
      }
    }
    
    @Override
    public void queryError(long id,
                           String to,
                           String from,
                           Serializable payload,
                           BamError error)
    {
      throw error.createException();
    }
    
    @Override
    public String getAddress()
    {
      return null;
    }
  }
}
