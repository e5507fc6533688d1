// Stand-in for the host server's websocket message stream: the payload of one message, read
// across its continuation frames.
package com.caucho.remote.websocket;

import java.io.IOException;
import java.io.InputStream;

public class WebSocketInputStream extends InputStream
{
  private final FrameInputStream _is;

  public WebSocketInputStream(FrameInputStream is)
  {
    _is = is;
  }

  /**
   * Starts a message whose first frame header has been read.
   */
  public void init()
  {
  }

  @Override
  public int read()
    throws IOException
  {
    byte []buffer = new byte[1];

    return read(buffer, 0, 1) > 0 ? buffer[0] & 0xff : -1;
  }

  @Override
  public int read(byte []buffer, int offset, int length)
    throws IOException
  {
    int sublen;

    while ((sublen = _is.read(buffer, offset, length)) < 0 && ! _is.isFinal()) {
      if (! _is.readFrameHeader())
        return -1;
    }

    return sublen;
  }

  /**
   * Skips the rest of the message.
   */
  @Override
  public void close()
    throws IOException
  {
    while (skip(4096) > 0) {
    }
  }
}
