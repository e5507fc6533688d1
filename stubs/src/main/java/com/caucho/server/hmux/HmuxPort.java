// Stand-in for a host server's HMUX port behind a load balancer: reads the HMUX request codes and
// answers each request with a status, a header, a cookie and a body computed from the request and
// from this server's name.
package com.caucho.server.hmux;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HmuxPort implements Runnable
{
  private static final Logger log = Logger.getLogger(HmuxPort.class.getName());

  private final String _name;
  private final ServerSocket _serverSocket;
  private final AtomicInteger _connectionCount = new AtomicInteger();
  private final Set<Socket> _connections = ConcurrentHashMap.<Socket>newKeySet();
  private final Thread _acceptThread;

  /**
   * Listens on a free port of the address.
   */
  public HmuxPort(String name, InetAddress address)
    throws IOException
  {
    _name = name;
    _serverSocket = new ServerSocket();
    _serverSocket.bind(new InetSocketAddress(address, 0));

    _acceptThread = new Thread(this, "hmux-" + name);
    _acceptThread.setDaemon(true);
    _acceptThread.start();
  }

  public int getPort()
  {
    return _serverSocket.getLocalPort();
  }

  /**
   * The connections accepted so far.
   */
  public int getConnectionCount()
  {
    return _connectionCount.get();
  }

  public void run()
  {
    while (! _serverSocket.isClosed()) {
      try {
        final Socket s = _serverSocket.accept();

        _connectionCount.incrementAndGet();
        _connections.add(s);

        Thread thread = new Thread(new Runnable() {
            public void run()
            {
              serve(s);
            }
          }, "hmux-" + _name + "-" + s.getPort());
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        log.log(Level.FINEST, e.toString(), e);
      }
    }
  }

  /**
   * Answers requests until the client closes the connection.
   */
  private void serve(Socket s)
  {
    try {
      DataInputStream is = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      OutputStream os = new BufferedOutputStream(s.getOutputStream());

      while (serveRequest(is, os)) {
      }
    } catch (IOException e) {
      log.log(Level.FINEST, e.toString(), e);
    } finally {
      close(s);
    }
  }

  private boolean serveRequest(DataInputStream is, OutputStream os)
    throws IOException
  {
    String uri = null;
    String query = null;
    String host = null;
    String method = null;
    ByteArrayOutputStream body = new ByteArrayOutputStream();

    int code;

    while ((code = is.read()) != 'Q') {
      if (code < 0)
        return false;

      byte []data = new byte[is.readUnsignedShort()];
      is.readFully(data);
      String value = new String(data, "ISO-8859-1");

      switch (code) {
      case 'U': uri = value; break;
      case 'e': query = value; break;
      case 'v': host = value; break;
      case 'm': method = value; break;
      case 'D': body.write(data); break;
      default: break;
      }
    }

    if (query != null && query.length() > 0)
      uri = uri + "?" + query;

    write(os, 's', "POST".equals(method) ? "201 Created" : "200 OK");
    write(os, 'H', "X-Backend");
    write(os, 'S', _name);
    write(os, 'H', "Set-Cookie");
    write(os, 'S', "backend=" + _name + "; Path=/");
    write(os, 'G', "");

    String text = _name + " " + method + " " + uri + " " + host + "\n" + body.toString("ISO-8859-1");
    byte []data = text.getBytes("ISO-8859-1");

    for (int offset = 0; offset < data.length; offset += 0xffff) {
      writeData(os, 'D', data, offset, Math.min(0xffff, data.length - offset));
    }

    os.write('Q');
    os.flush();

    return true;
  }

  private void write(OutputStream os, int code, String value)
    throws IOException
  {
    byte []data = value.getBytes("ISO-8859-1");

    writeData(os, code, data, 0, data.length);
  }

  private void writeData(OutputStream os, int code, byte []data, int offset, int length)
    throws IOException
  {
    os.write(code);
    os.write(length >> 8);
    os.write(length);
    os.write(data, offset, length);
  }

  /**
   * Stops listening, waits until the accept loop has ended, and closes the open connections.
   */
  public void stop()
  {
    try {
      _serverSocket.close();
    } catch (IOException e) {
    }

    try {
      _acceptThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    for (Socket s : _connections) {
      close(s);
    }
  }

  private void close(Socket s)
  {
    _connections.remove(s);

    try {
      s.close();
    } catch (IOException e) {
    }
  }
}
