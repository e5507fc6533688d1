package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.stream.AbstractMessageStream;
import com.caucho.util.L10N;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Takes the packets that cannot be sent to another server and answers each message or query with
 * an error back to its sender; errors about a packet are passed on to its sender on this server,
 * and results and errors for the server that cannot be reached are dropped.
 */
public class ConnectErrorBamStream extends AbstractMessageStream
{
  private static final L10N L = new L10N(ConnectErrorBamStream.class);

  private static final Logger log
    = Logger.getLogger(ConnectErrorBamStream.class.getName());

  private final String _address;
  private final Broker _broker;
  private final String _debugId;

  public ConnectErrorBamStream(String address, Broker broker, String debugId)
  {
    _address = address;
    _broker = broker;
    _debugId = debugId;
  }

  @Override
  public String getAddress()
  {
    return _address;
  }

  @Override
  public Broker getBroker()
  {
    return _broker;
  }

  private BamError createError(String to)
  {
    return new BamError(BamError.REMOTE_CONNECTION_FAILED,
                        L.l("{0} cannot connect to {1}", _debugId, to));
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    // to and from are swapped so the error goes back to the sender and names the unreachable
    // address.
    _broker.messageError(from, to, payload, createError(to));
  }

  /**
   * An error answers a sender on this server; one for the server that cannot be reached is
   * dropped.
   */
  private boolean isLocal(String to)
  {
    // This matches this stream's own address or any uid on it. With address "admin", "uid@admin"
    // is local and "uid@other" is not.
    return _address.equals(to) || to.endsWith("@" + _address);
  }

  @Override
  public void messageError(String to, String from, Serializable payload, BamError error)
  {
    // This is not swapped: an error addressed to this server goes on to its own target.
    if (isLocal(to))
      _broker.messageError(to, from, payload, error);
    else
      log.fine(L.l("{0} cannot send error to {1}", _debugId, to));
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    // The query is answered with an error under the same id, so the waiting caller still gets an
    // answer.
    _broker.queryError(id, from, to, payload, createError(to));
  }

  @Override
  public void queryResult(long id, String to, String from, Serializable payload)
  {
    // A result for the unreachable server has nowhere to go and is only logged.
    log.fine(L.l("{0} cannot send result to {1}", _debugId, to));
  }

  @Override
  public void queryError(long id, String to, String from, Serializable payload,
                         BamError error)
  {
    if (isLocal(to))
      _broker.queryError(id, to, from, payload, error);
    else
      log.fine(L.l("{0} cannot send error to {1}", _debugId, to));
  }
}
