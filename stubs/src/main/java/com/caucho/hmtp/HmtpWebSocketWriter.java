// Stand-in for the host server's HMTP writer: each packet is one frame, an int length and the
// packet in Java serialization, which HmtpWebSocketReader reads back.
package com.caucho.hmtp;

import com.caucho.bam.BamError;
import com.caucho.bam.RemoteConnectionFailedException;
import com.caucho.bam.packet.Packet;
import com.caucho.bam.stream.MessageStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * The host server's writer encodes packets with Hessian inside WebSocket messages, not as Java
 * serialization behind an int length as here.
 */
public class HmtpWebSocketWriter implements MessageStream
{
  private final DataOutputStream _os;

  private String _address;
  private boolean _isAutoFlush = true;

  public HmtpWebSocketWriter(OutputStream os)
  {
    _os = new DataOutputStream(new BufferedOutputStream(os));
  }

  @Override
  public String getAddress()
  {
    return _address;
  }

  public void setAddress(String address)
  {
    _address = address;
  }

  public void setAutoFlush(boolean isAutoFlush)
  {
    _isAutoFlush = isAutoFlush;
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    write(new Packet(Packet.Type.MESSAGE, 0, to, from, payload, null));
  }

  @Override
  public void messageError(String to, String from, Serializable payload, BamError error)
  {
    write(new Packet(Packet.Type.MESSAGE_ERROR, 0, to, from, payload, error));
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    write(new Packet(Packet.Type.QUERY, id, to, from, payload, null));
  }

  @Override
  public void queryResult(long id, String to, String from, Serializable payload)
  {
    write(new Packet(Packet.Type.QUERY_RESULT, id, to, from, payload, null));
  }

  @Override
  public void queryError(long id, String to, String from, Serializable payload,
                         BamError error)
  {
    write(new Packet(Packet.Type.QUERY_ERROR, id, to, from, payload, error));
  }

  private synchronized void write(Packet packet)
  {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(packet);
      oos.close();

      _os.writeInt(bos.size());
      bos.writeTo(_os);

      if (_isAutoFlush)
        _os.flush();
    } catch (IOException e) {
      RemoteConnectionFailedException exn
        = new RemoteConnectionFailedException(this + " " + e);
      exn.initCause(e);
      throw exn;
    }
  }

  public synchronized void flush()
    throws IOException
  {
    _os.flush();
  }

  public void close()
  {
    try {
      _os.close();
    } catch (IOException e) {
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }
}
