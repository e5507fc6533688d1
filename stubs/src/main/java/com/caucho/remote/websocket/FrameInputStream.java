// Stand-in for the host server's websocket frame reader: reads frame headers, then the payload
// of the current frame.
package com.caucho.remote.websocket;

import com.caucho.vfs.ReadStream;
import com.caucho.websocket.WebSocketContext;

import java.io.IOException;
import java.io.InputStream;

public abstract class FrameInputStream extends InputStream
{
  public abstract void init(WebSocketContext context, ReadStream is);

  /**
   * Reads the next frame header; false at the end of the connection.
   */
  public abstract boolean readFrameHeader()
    throws IOException;

  public abstract int getOpcode();

  public abstract boolean isFinal();
}
