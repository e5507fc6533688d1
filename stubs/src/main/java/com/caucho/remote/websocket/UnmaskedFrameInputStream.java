// Stand-in for the host server's reader of unmasked RFC 6455 frames; read() returns -1 at the end
// of the current frame's payload.
package com.caucho.remote.websocket;

import com.caucho.vfs.ReadStream;
import com.caucho.websocket.WebSocketContext;

import java.io.EOFException;
import java.io.IOException;

public class UnmaskedFrameInputStream extends FrameInputStream
{
  private ReadStream _is;

  private int _opcode;
  private boolean _isFinal;
  private long _length;

  @Override
  public void init(WebSocketContext context, ReadStream is)
  {
    _is = is;
  }

  @Override
  public boolean readFrameHeader()
    throws IOException
  {
    int ch = _is.read();

    if (ch < 0)
      return false;

    _isFinal = (ch & WebSocketConstants.FLAG_FIN) != 0;
    _opcode = ch & 0xf;

    long length = readByte();

    if ((length & 0x80) != 0)
      throw new IOException("unexpected masked frame");

    int lengthBytes = length == 126 ? 2 : length == 127 ? 8 : 0;

    for (int i = 0; i < lengthBytes; i++) {
      length = (i == 0 ? 0 : length << 8) + readByte();
    }

    _length = length;

    return true;
  }

  @Override
  public int getOpcode()
  {
    return _opcode;
  }

  @Override
  public boolean isFinal()
  {
    return _isFinal;
  }

  @Override
  public int read()
    throws IOException
  {
    if (_length <= 0)
      return -1;

    _length--;

    return readByte();
  }

  @Override
  public int read(byte []buffer, int offset, int length)
    throws IOException
  {
    if (_length <= 0)
      return -1;

    int sublen = _is.read(buffer, offset, (int) Math.min(length, _length));

    if (sublen < 0)
      throw new EOFException();

    _length -= sublen;

    return sublen;
  }

  private int readByte()
    throws IOException
  {
    int ch = _is.read();

    if (ch < 0)
      throw new EOFException();

    return ch;
  }
}
