// Stand-in for the host server's HMTP reader: reads the frames HmtpWebSocketWriter writes.
package com.caucho.hmtp;

import com.caucho.bam.packet.Packet;
import com.caucho.bam.stream.MessageStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class HmtpWebSocketReader
{
  private final DataInputStream _is;

  public HmtpWebSocketReader(InputStream is)
  {
    _is = new DataInputStream(is);
  }

  /**
   * Reads one packet and sends it to the stream; false at the end of the input.
   */
  public boolean readPacket(MessageStream stream)
    throws IOException
  {
    int length;

    try {
      length = _is.readInt();
    } catch (EOFException e) {
      return false;
    }

    byte []data = new byte[length];
    _is.readFully(data);

    Packet packet;

    try {
      packet = (Packet) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }

    packet.dispatch(stream, null);

    return true;
  }

  public void close()
  {
    try {
      _is.close();
    } catch (IOException e) {
    }
  }
}
