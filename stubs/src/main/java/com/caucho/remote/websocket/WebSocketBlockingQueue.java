// Stand-in for the host server's websocket output queue: a bounded queue of the items to send on
// a context with an encoder.
package com.caucho.remote.websocket;

import com.caucho.websocket.WebSocketContext;
import com.caucho.websocket.WebSocketEncoder;

import java.util.concurrent.ArrayBlockingQueue;

public class WebSocketBlockingQueue<T> extends ArrayBlockingQueue<T>
{
  private final WebSocketContext _context;
  private final WebSocketEncoder<T> _encoder;

  public WebSocketBlockingQueue(WebSocketContext context,
                                WebSocketEncoder<T> encoder,
                                int capacity)
  {
    super(capacity);

    _context = context;
    _encoder = encoder;
  }
}
