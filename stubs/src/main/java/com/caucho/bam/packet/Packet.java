// Stand-in for the host server's packet: one message, query, result or error, serializable so
// it crosses the wire whole.
package com.caucho.bam.packet;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.stream.MessageStream;

import java.io.Serializable;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public class Packet implements Serializable
{
  private static final Logger log = Logger.getLogger(Packet.class.getName());

  public enum Type { MESSAGE, MESSAGE_ERROR, QUERY, QUERY_RESULT, QUERY_ERROR };

  private final Type _type;
  private final long _id;
  private final String _to;
  private final String _from;
  private final Serializable _payload;
  private final BamError _error;

  public Packet(Type type, long id, String to, String from,
                Serializable payload, BamError error)
  {
    _type = type;
    _id = id;
    _to = to;
    _from = from;
    _payload = payload;
    _error = error;
  }

  public Type getType()
  {
    return _type;
  }

  public String getTo()
  {
    return _to;
  }

  public String getFrom()
  {
    return _from;
  }

  /**
   * Sends the packet on to the stream.
   */
  public void dispatch(MessageStream stream, Broker broker)
  {
    switch (_type) {
    case MESSAGE:
      stream.message(_to, _from, _payload);
      break;
    case MESSAGE_ERROR:
      stream.messageError(_to, _from, _payload, _error);
      break;
    case QUERY:
      stream.query(_id, _to, _from, _payload);
      break;
    case QUERY_RESULT:
      stream.queryResult(_id, _to, _from, _payload);
      break;
    case QUERY_ERROR:
      stream.queryError(_id, _to, _from, _payload, _error);
      break;
    }
  }

  /**
   * Sends the error answer to this packet, addressed back to its sender, to the stream. An error
   * or a result gets no answer.
   */
  public void dispatchError(MessageStream stream, Broker broker, BamError error)
  {
    switch (_type) {
    case MESSAGE:
      stream.messageError(_from, _to, _payload, error);
      break;
    case QUERY:
      stream.queryError(_id, _from, _to, _payload, error);
      break;
    default:
      log.fine(this + " dropped after " + error);
      break;
    }
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName() + "[" + _type + "," + _id
            + ",to=" + _to + ",from=" + _from + "," + _payload + "]");
  }
}
