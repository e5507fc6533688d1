/*
 * Serves one accepted socket as a websocket session. The first handleRequest reads the protocol's
 * header byte by byte, echoes it, wraps the input in an unmasked frame reader and asks the
 * protocol for an endpoint, whose onOpen runs with this session. Each later call reads one frame
 * header and passes one binary message to the listener that registerMessageListener stored, so
 * that listener must be set by then. Replies go out through startBinaryMessage over the buffered
 * socket writer. The first close tells the listener, then the endpoint, then closes the output.
 */
package com.caucho.distcache.websocket;

import com.caucho.network.listen.ProtocolConnection;
import com.caucho.network.listen.SocketLink;
import com.caucho.remote.websocket.FrameInputStream;
import com.caucho.remote.websocket.UnmaskedFrameInputStream;
import com.caucho.remote.websocket.WebSocketConstants;
import com.caucho.remote.websocket.WebSocketInputStream;
import com.caucho.remote.websocket.WebSocketOutputStream;
import com.caucho.util.L10N;
import com.caucho.vfs.ReadStream;
import com.caucho.vfs.WriteStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server side of a websocket connection: answers the client's header, then feeds each
 * message to the session's listener.
 */
public class AbstractWebSocketConnection
  implements ProtocolConnection, WebSocketSession, WebSocketConstants
{
  private static final Logger log
    = Logger.getLogger(AbstractWebSocketConnection.class.getName());
  private static final L10N L = new L10N(AbstractWebSocketConnection.class);

  private final AbstractWebSocketProtocol _protocol;
  private final SocketLink _link;

  private ReadStream _is;
  private WriteStream _os;

  private FrameInputStream _frameIs;
  private WebSocketInputStream _wsIs;
  private WebSocketOutputStream _wsOs;

  private WebSocketEndpoint _endpoint;
  private WebSocketMessageListener _listener;

  /**
   * Set only by close. After that, handleRequest returns false and startBinaryMessage throws.
   */
  private volatile boolean _isClosed;

  public AbstractWebSocketConnection(AbstractWebSocketProtocol protocol,
                                     SocketLink link)
  {
    _protocol = protocol;
    _link = link;
  }

  /**
   * The first call opens the session; each later call reads one message.
   */
  @Override
  public boolean handleRequest()
    throws IOException
  {
    // A closed session ends the request loop at once.
    if (_isClosed)
      return false;

    try {
      // A null endpoint means the handshake has not run yet. open's false, on a bad header, ends
      // the connection.
      if (_endpoint == null)
        return open();

      // With no further frame header the session closes and the caller is told the connection is
      // done.
      if (! _frameIs.readFrameHeader()) {
        close();
        return false;
      }

      // Only binary frames are carried. Any other opcode throws, and the catch below turns that
      // into close.
      if (_frameIs.getOpcode() != OP_BINARY)
        throw new IOException(L.l("unknown websocket opcode {0}", _frameIs.getOpcode()));

      _wsIs.init();

      try {
        _listener.onMessage(_wsIs);
      } finally {
        // Finishes the message stream even when the listener throws, before the next frame header
        // is read.
        _wsIs.close();
      }

      return true;
    } catch (IOException e) {
      // Closes before rethrowing, so the listener and endpoint hear of the failure and the caller
      // still sees it.
      close();

      throw e;
    }
  }

  private boolean open()
    throws IOException
  {
    _is = new ReadStream(_link.getInputStream());
    _os = new WriteStream(new BufferedOutputStream(_link.getOutputStream()));

    String header = _protocol.getHeaderString();

    // Each header char must equal the next byte read. For header "ab" and input "ax", i=1 fails.
    // End of input reads -1, which matches no char.
    for (int i = 0; i < header.length(); i++) {
      if (_is.read() != header.charAt(i)) {
        log.fine(L.l("{0} invalid protocol header", this));
        return false;
      }
    }

    // The header is echoed only after all of it matched.
    _os.print(header);
    _os.flush();

    _frameIs = new UnmaskedFrameInputStream();
    _frameIs.init(null, _is);
    _wsIs = new WebSocketInputStream(_frameIs);

    // The endpoint exists only once the handshake succeeded, which is also what marks the session
    // as open.
    _endpoint = _protocol.createEndpoint();
    _endpoint.onOpen(this);

    return true;
  }

  @Override
  public void registerMessageListener(WebSocketMessageListener listener)
  {
    _listener = listener;
  }

  @Override
  public OutputStream startBinaryMessage()
    throws IOException
  {
    if (_isClosed)
      throw new IOException(L.l("{0} is closed", this));

    // One stream with a 4096-byte buffer is made lazily. The same object is returned for every
    // message, reset by init.
    if (_wsOs == null)
      _wsOs = new WebSocketOutputStream(_os, new byte[4096]);

    _wsOs.init();

    return _wsOs;
  }

  @Override
  public void close()
  {
    if (_isClosed)
      return;

    // Set before the callbacks, so a callback that calls close returns at once.
    _isClosed = true;

    try {
      if (_listener != null)
        _listener.onClose();

      if (_endpoint != null)
        _endpoint.onClose(this);

      // Anything thrown here is only logged. If the listener's onClose throws, the endpoint's
      // onClose and the output close are skipped.
      _os.close();
    } catch (Exception e) {
      log.log(Level.FINER, e.toString(), e);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _protocol.getProtocolName() + "]";
  }
}
