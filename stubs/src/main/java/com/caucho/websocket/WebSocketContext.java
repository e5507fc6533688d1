// Stand-in for the host server's websocket context: one side of a websocket connection.
package com.caucho.websocket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public interface WebSocketContext
{
  public OutputStream startBinaryMessage()
    throws IOException;

  public PrintWriter startTextMessage()
    throws IOException;

  public void setAutoFlush(boolean isAutoFlush);

  public boolean isAutoFlush();

  public void flush()
    throws IOException;

  public long getTimeout();

  public void setTimeout(long timeout);

  public boolean isClosed();

  public void onClose(int closeCode, String closeMessage);

  public void close();

  public void close(int code, String msg);
}
