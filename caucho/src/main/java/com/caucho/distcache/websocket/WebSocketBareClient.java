/*
 * Opens a TCP connection to a cluster server, sends a prefix with the extension id and a protocol
 * header, and requires the server to echo that header before it exchanges websocket binary frames.
 * After the handshake a daemon thread reads frames and passes each binary message to the listener
 * registered on the session. Outgoing messages go through startBinaryMessage, which reuses one
 * WebSocketOutputStream per connection. close releases and clears the streams and socket. The
 * endpoint gets onOpen after the handshake and onClose when the session closes.
 */
package com.caucho.distcache.websocket;

import com.caucho.remote.websocket.FrameInputStream;
import com.caucho.remote.websocket.UnmaskedFrameInputStream;
import com.caucho.remote.websocket.WebSocketBlockingQueue;
import com.caucho.remote.websocket.WebSocketConstants;
import com.caucho.remote.websocket.WebSocketInputStream;
import com.caucho.remote.websocket.WebSocketOutputStream;
import com.caucho.util.IoUtil;
import com.caucho.util.L10N;
import com.caucho.vfs.QSocket;
import com.caucho.vfs.ReadStream;
import com.caucho.vfs.WriteStream;
import com.caucho.vfs.net.NetworkSystem;
import com.caucho.websocket.WebSocketContext;
import com.caucho.websocket.WebSocketEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A WebSocketClient acts as a client connection.
 */
public class WebSocketBareClient
  implements WebSocketContext, WebSocketConstants
{
  private static final Logger log
    = Logger.getLogger(WebSocketBareClient.class.getName());
  private static final L10N L = new L10N(WebSocketBareClient.class);

  private String _url;

  private String _address;
  private int _port;
  
  private int _extensionId;
  
  /**
   * Defaults to 0 and is cast to int before it is passed to the network connect.
   */
  private long _connectTimeout;
  
  /**
   * Replaced through setProtocolHeader; CacheWebSocketClient sets it to the tiered-cache HEADER.
   */
  private String _header = "WEBSOCKET\n";

  private WebSocketEndpoint _endpoint;

  private QSocket _s;

  private ReadStream _is;
  private WriteStream _os;

  /**
   * Set by close; the reader thread reads it to pick the log level for an exception.
   */
  private boolean _isClosed;

  private ClientContext _context;

  private FrameInputStream _frameIs;
  private WebSocketInputStream _wsIs;
  private WebSocketOutputStream _wsOs;

  private WebSocketClientSession _session;

  /**
   * Address and endpoint must be non-null, otherwise IllegalArgumentException.
   */
  public WebSocketBareClient(String address,
                             int port,
                             int extensionId,
                             WebSocketEndpoint endpoint)
  {
    _address = address;
    _port = port;
    _extensionId = extensionId;

    _endpoint = endpoint;

    if (address == null)
      throw new IllegalArgumentException();

    if (_endpoint == null)
      throw new IllegalArgumentException();
  }
  
  /**
   * Sets the connection timeout in milliseconds.
   */
  public void setConnectTimeout(long timeout)
  {
    _connectTimeout = timeout;
  }

  /**
   * Sets the protocol header exchanged on connect.
   */
  public void setProtocolHeader(String header)
  {
    _header = header;
  }

  /**
   * Sets the endpoint receiving the session events.
   */
  public void setEndpoint(WebSocketEndpoint endpoint)
  {
    _endpoint = endpoint;
  }

  /**
   * Returns the header for the websocket
   */
  protected String getProtocolHeader()
  {
    return _header;
  }

  /**
   * Connects without authentication
   */
  public void connect()
    throws IOException
  {
    connect(null, null);
  }

  public void connect(String userName, String password)
    throws IOException
  {
    // Connecting is a no-op while a socket is held. close() clears _s, also after a failed
    // connect.
    if (_s != null) {
      return;
    }
    
    // isValid stays false on any throw from connectImpl, so the socket and streams opened so far
    // are released before the exception propagates.
    boolean isValid = false;

    try {
      connectImpl(userName, password);

      isValid = true;
    } finally {
      if (! isValid)
        close();
    }
  }

  protected void connectImpl(String userName, String password)
    throws IOException
  {
    if (_endpoint == null)
      throw new IllegalStateException("missing websocket listener");
    
    int connectTimeout = (int) _connectTimeout;

    NetworkSystem network = NetworkSystem.getCurrent();
    _s = network.connect(new InetSocketAddress(_address, _port),
                         connectTimeout);

    _is = new ReadStream(_s.getStream());
    _os = new WriteStream(_s.getStream());

    // Three prefix bytes, 80, 0 and 4, come before the extension id, which IoUtil.writeInt writes
    // as an int.
    _os.write(80);
    _os.write(0);
    _os.write(4);

    IoUtil.writeInt(_os, _extensionId);

    String protocolHeader = getProtocolHeader();

    _os.print(protocolHeader);

    // Flushes so the server has the whole prefix and header before this side blocks reading the
    // echo.
    _os.flush();

    // the server echoes the protocol header back
    StringBuilder sb = new StringBuilder();

    // Each character is appended before it is checked, so the error shows what arrived; with
    // header "AB" and reply "AX" the check fails at i = 1 with "invalid protocol header AX".
    for (int i = 0; i < protocolHeader.length(); i++) {
      int ch = _is.read();

      sb.append((char) ch);

      if (ch < 0)
        throw new IOException(L.l("unexpected EOF in protocol header"));
      if (ch != protocolHeader.charAt(i))
        throw new IOException(L.l("invalid protocol header {0}", sb));
    }

    _frameIs = new UnmaskedFrameInputStream();
    _frameIs.init(this, _is);

    _session = new WebSocketClientSession(this, _endpoint);
    _context = new ClientContext(_session);

    // onOpen runs before the reader thread starts, so a listener registered there is in place
    // before the first frame is dispatched.
    _endpoint.onOpen(_session);

    Thread thread = new Thread(_context);
    // Daemon, so the reader thread does not keep the JVM running.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Wraps an existing socket in TLS with the default key and trust managers and closes the
   * underlying socket with it; any failure becomes a ConnectException naming address and port.
   */
  private Socket openSsl(Socket s)
    throws ConnectException
  {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
    
      context.init(null, null, null);

      SSLSocketFactory factory = context.getSocketFactory();
    
      return factory.createSocket(s, _address, _port, true);

    } catch (ConnectException e) {
      throw new ConnectException("SSL " + _address  + ":" + _port
                                 + ": " + e.getMessage());
    } catch (Exception e) {
      throw new ConnectException("SSL " + _address  + ":" + _port
                                 + ": " + e.toString());
    }
  }

  /**
   * Closes the connection if it's open.
   */
  public void disconnect()
  {
    OutputStream os = _os;

    try {
      if (os != null)
        os.close();
    } catch (IOException e) {
      log.log(Level.WARNING, e.toString(), e);
    } finally {
      // The endpoint is notified even if closing the output stream fails.
      _endpoint.onClose(_session);
    }
  }

  /**
   * Creates an output queue
   */
  public <T> BlockingQueue<T> createOutputQueue(WebSocketEncoder<T> encoder)
  {
    return new WebSocketBlockingQueue(this, encoder, 256);
  }

  @Override
  public void setAutoFlush(boolean isAutoFlush)
  {
  }
  
  @Override
  public boolean isAutoFlush()
  {
    return false;
  }

  @Override
  public void flush() throws IOException
  {
    
  }

  @Override
  public boolean isClosed()
  {
    return _isClosed;
  }

  @Override
  public void onClose(int closeCode, String closeMessage)
  {
  }

  @Override
  public void close()
  {
    close(1000, "ok");
  }

  /**
   * Each field is cleared before its close, and each close has its own try, so an IOException from
   * the output stream still lets the input stream and socket close.
   */
  @Override
  public void close(int code, String msg)
  {
    _isClosed = true;

    OutputStream os = _os;
    _os = null;

    InputStream is = _is;
    _is = null;

    QSocket s = _s;
    _s = null;

    // The message streams wrap this connection's streams, so a new connection makes new ones.
    _wsOs = null;
    _wsIs = null;

    try {
      if (os != null)
        os.close();
    } catch (IOException e) {
      log.log(Level.WARNING, e.toString(), e);
    }

    try {
      if (is != null)
        is.close();
    } catch (IOException e) {
      log.log(Level.WARNING, e.toString(), e);
    }

    try {
      if (s != null)
        s.close();
    } catch (IOException e) {
      log.log(Level.WARNING, e.toString(), e);
    }
  }

  public InputStream getInputStream()
  {
    return _is;
  }

  @Override
  public OutputStream startBinaryMessage() throws IOException
  {
    // The message stream is created once over the current output stream and reset by init for each
    // new message; after close it throws IllegalStateException.
    if (_wsOs == null) {
      OutputStream os = _os;

      if (os == null) {
        throw new IllegalStateException(
            L.l("startBinaryMessage cannot be called with a closed context"));
      }

      _wsOs = new WebSocketOutputStream(os, new byte[4096]);
    }

    _wsOs.init();

    return _wsOs;
  }

  @Override
  public PrintWriter startTextMessage()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getTimeout()
  {
    return 0;
  }
  
  @Override
  public void setTimeout(long timeout)
  {
  }
  
  public void pong(byte[] message)
    throws IOException
  {
    throw new UnsupportedOperationException(getClass().getName());
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _url + "]";
  }

  class ClientContext implements Runnable {
    private WebSocketClientSession _session;
    
    ClientContext(WebSocketClientSession session)
    {
      _session = session;
    }

    @Override
    public void run()
    {
      // The original thread name is saved and restored in finally.
      Thread thread = Thread.currentThread();
      String name = thread.getName();

      try {
        thread.setName("web-socket-client");

        onStart();

        handleRequests();
      } catch (Exception e) {
        // An exception after close is expected when the socket is closed under the reader, so it
        // is logged at FINEST; otherwise at WARNING.
        if (_isClosed)
          log.log(Level.FINEST, e.toString(), e);
        else
          log.log(Level.WARNING, e.toString(), e);
      } finally {
        // Both calls run however the loop ends; the session close repeats close on the
        // already-cleared fields and then notifies the endpoint.
        close(1000, "");

        _session.close();

        thread.setName(name);
      }
    }

    private void onStart()
      throws IOException
    {
    }

    public void handleRequests()
      throws IOException
    {
      FrameInputStream is = _frameIs;

      // Reading stops when readFrameHeader returns false; any opcode other than binary throws, for
      // example "Unknown WebSocket opcode 0x1", which ends the thread through run's finally block.
      while (is.readFrameHeader()) {
        int op = is.getOpcode();

        switch (op) {
          case OP_BINARY:
            if (_wsIs == null)
              _wsIs = new WebSocketInputStream(is);

            // The one input stream is reset for each message and closed after the listener returns
            // or throws.
            _wsIs.init();
            try {
              _session.onBinaryMessage(_wsIs);
            } finally {
              _wsIs.close();
            }

            break;

          default:
            throw new IllegalStateException("Unknown WebSocket opcode 0x"
                                            + Integer.toHexString(op));
        }
      }
    }
  }

  /**
   * Routes sends and close to the owning connection and incoming binary messages to the registered
   * listener; close logs a failure at FINER and still notifies the endpoint.
   */
  private class WebSocketClientSession
    implements WebSocketSession
  {
    private final WebSocketContext _wsContext;
    
    private WebSocketMessageListener _listener;
    
    private final WebSocketEndpoint _endpoint;

    WebSocketClientSession(WebSocketContext context,
                           WebSocketEndpoint endpoint)
    {
      _wsContext = context;
      _endpoint = endpoint;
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
      return _wsContext.startBinaryMessage();
    }
    
    @Override
    public void close()
    {
      try {
        _wsContext.close();
      } catch (Exception e) {
        log.log(Level.FINER, e.toString(), e);
      } finally {
        _endpoint.onClose(this);
      }
    }
    
    protected void onBinaryMessage(InputStream is)
      throws IOException
    {
      // Needs a listener registered, normally during the endpoint's onOpen.
      _listener.onMessage(is);
    }
  }
}
