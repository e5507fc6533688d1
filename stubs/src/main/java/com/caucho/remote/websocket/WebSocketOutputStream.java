// Stand-in for the host server's websocket message writer: a binary message in unmasked RFC 6455
// frames, one frame each time the buffer fills and a final one on close.
package com.caucho.remote.websocket;

import java.io.IOException;
import java.io.OutputStream;

public class WebSocketOutputStream extends OutputStream
{
  private final OutputStream _os;
  private final byte []_buffer;

  private int _offset;
  private int _opcode;

  public WebSocketOutputStream(OutputStream os, byte []buffer)
  {
    _os = os;
    _buffer = buffer;
  }

  /**
   * Starts a new message.
   */
  public void init()
  {
    _offset = 0;
    _opcode = WebSocketConstants.OP_BINARY;
  }

  @Override
  public void write(int ch)
    throws IOException
  {
    if (_offset == _buffer.length)
      writeFrame(false);

    _buffer[_offset++] = (byte) ch;
  }

  @Override
  public void write(byte []buffer, int offset, int length)
    throws IOException
  {
    while (length > 0) {
      if (_offset == _buffer.length)
        writeFrame(false);

      int sublen = Math.min(length, _buffer.length - _offset);

      System.arraycopy(buffer, offset, _buffer, _offset, sublen);

      _offset += sublen;
      offset += sublen;
      length -= sublen;
    }
  }

  /**
   * Ends the message.
   */
  @Override
  public void close()
    throws IOException
  {
    writeFrame(true);

    _os.flush();
  }

  private void writeFrame(boolean isFinal)
    throws IOException
  {
    _os.write((isFinal ? WebSocketConstants.FLAG_FIN : 0) | _opcode);

    if (_offset < 126)
      _os.write(_offset);
    else {
      _os.write(126);
      _os.write(_offset >> 8);
      _os.write(_offset);
    }

    _os.write(_buffer, 0, _offset);

    _offset = 0;
    _opcode = WebSocketConstants.OP_CONT;
  }
}
