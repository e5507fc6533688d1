/*
 * Tests the load-balancing servlet running in embedded Jetty, forwarding raw HTTP requests to two
 * HMUX backends on loopback. setUp builds the front ResinSystem and a cloud topology: a "front"
 * cluster whose only server is marked as self, and a "web" pod with one server per backend port.
 * It then registers a NetworkClusterSystem for self, all while the front system's loader is the
 * context loader. Each test calls startJetty with its init parameters, then sends requests through
 * request or get. The assertions read which backend answered from the X-Backend header and the
 * echoed method, URI, host and body.
 */
package com.caucho.servlets;

import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.server.hmux.HmuxPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * LoadBalanceServlet in Jetty, forwarding to the cluster "web" of two HMUX backends on loopback.
 */
public class LoadBalanceServletTest
{
  /**
   * Saved so setUp can put the test's own loader back after building the front system under its
   * loader.
   */
  private final ClassLoader _testLoader = Thread.currentThread().getContextClassLoader();
  private final InetAddress _loopback = InetAddress.getLoopbackAddress();

  private HmuxPort []_backends;
  private ResinSystem _front;
  private Server _jetty;

  @Before
  public void setUp()
    throws Exception
  {
    _backends = new HmuxPort[] { new HmuxPort("a", _loopback), new HmuxPort("b", _loopback) };

    _front = new ResinSystem("front");
    Thread.currentThread().setContextClassLoader(_front.getClassLoader());

    String address = _loopback.getHostAddress();
    CloudSystem cloud = new CloudSystem();
    CloudServer self = cloud.createCluster("front").createPod().createServer("front", address, 0, false);
    cloud.setSelfServer(self);

    CloudPod web = cloud.createCluster("web").createPod();

    for (HmuxPort backend : _backends) {
      // Each backend server is named after its port, so a backend on port 6801 becomes "web-6801".
      web.createServer("web-" + backend.getPort(), address, backend.getPort(), false);
    }

    _front.addService(NetworkClusterSystem.class, new NetworkClusterSystem(self));

    Thread.currentThread().setContextClassLoader(_testLoader);
  }

  @After
  public void tearDown()
    throws Exception
  {
    // Every test calls startJetty, so _jetty is set by the time this runs.
    _jetty.stop();

    for (HmuxPort backend : _backends) {
      backend.stop();
    }
  }

  private void startJetty(String ...params)
    throws Exception
  {
    // testSticky starts Jetty twice, so the earlier server is stopped before it is replaced.
    if (_jetty != null)
      _jetty.stop();

    // Port 0 lets the system pick a free port; request reads the real one back from the first
    // connector.
    _jetty = new Server(new InetSocketAddress(_loopback, 0));

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    // The servlet runs under the front system's loader, the one NetworkClusterSystem was added
    // under.
    context.setClassLoader(_front.getClassLoader());

    ServletHolder holder = context.addServlet(LoadBalanceServlet.class, "/*");
    holder.setInitParameter("cluster", "web");

    // Extra parameters come in name/value pairs: ("strategy", "round-robin") sets
    // strategy=round-robin, and an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < params.length; i += 2) {
      holder.setInitParameter(params[i], params[i + 1]);
    }

    _jetty.setHandler(context);
    _jetty.start();
  }

  /**
   * The whole HTTP answer to a request sent on a new connection.
   */
  private String request(String method, String uri, String host, String headers, String body)
    throws IOException
  {
    int port = ((ServerConnector) _jetty.getConnectors()[0]).getLocalPort();
    Socket s = new Socket(_loopback, port);

    try {
      // A hung answer fails the read with SocketTimeoutException after five seconds instead of
      // blocking the test.
      s.setSoTimeout(5000);

      // HTTP/1.0 makes the server close the connection after its answer, which ends the read loop
      // below. body.length() is the byte count only because ISO-8859-1 writes one byte per char.
      String text = method + " " + uri + " HTTP/1.0\r\nHost: " + host + "\r\n" + headers
        + "Content-Length: " + body.length() + "\r\n\r\n" + body;

      s.getOutputStream().write(text.getBytes("ISO-8859-1"));

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      InputStream is = s.getInputStream();
      byte []buffer = new byte[8192];
      int len;

      // Reads until read returns -1 at the close, so the whole answer is collected.
      while ((len = is.read(buffer)) > 0) {
        bos.write(buffer, 0, len);
      }

      return bos.toString("ISO-8859-1");
    } finally {
      s.close();
    }
  }

  private String get(String host, String headers)
    throws IOException
  {
    return request("GET", "/", host, headers, "");
  }

  private static String backend(String answer)
  {
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 "));

    // The header must be present. 11 is the length of "X-Backend: ", so the name runs from just
    // after it to the end of that line.
    int p = answer.indexOf("X-Backend: ");

    return answer.substring(p + 11, answer.indexOf("\r\n", p));
  }

  @Test
  public void testForwardRoundRobin()
    throws Exception
  {
    startJetty("strategy", "round-robin");

    // On a fresh servlet round-robin starts at backend a. The next request goes to b, then the two
    // GETs go back to a and b.
    String answer = request("GET", "/page?x=1", "www.test", "", "");

    assertTrue(answer, answer.startsWith("HTTP/1.1 200 "));
    assertTrue(answer, answer.contains("\r\nX-Backend: a\r\n"));
    assertTrue(answer, answer.contains("\r\nSet-Cookie: backend=a;"));
    // The expected echo falls back to port 80 when the Host header carries none, and keeps 81 when
    // given.
    assertTrue(answer, answer.endsWith("\r\n\r\na GET /page?x=1 www.test:80\n"));

    answer = request("POST", "/form", "www.test:81", "", "q=1");

    assertTrue(answer, answer.startsWith("HTTP/1.1 201 Created\r\n"));
    assertTrue(answer, answer.endsWith("\r\n\r\nb POST /form www.test:81\nq=1"));

    assertEquals("a", backend(get("www.test", "")));
    assertEquals("b", backend(get("www.test", "")));
  }

  @Test
  public void testSticky()
    throws Exception
  {
    startJetty("strategy", "round-robin");

    String []seen = new String[4];

    for (int i = 0; i < seen.length; i++) {
      // Whichever backend takes the first request with session s1 must take all four.
      seen[i] = backend(get("www.test", "Cookie: JSESSIONID=s1\r\n"));
    }

    assertEquals(Arrays.asList(seen[0], seen[0], seen[0], seen[0]), Arrays.asList(seen));

    // Restarting with the StickyHost generator gives a new servlet, and four requests with the
    // same Host header alone must reach one backend.
    startJetty("strategy", "round-robin", "sticky-generator", StickyHost.class.getName());

    for (int i = 0; i < seen.length; i++) {
      seen[i] = backend(get("h1.test", ""));
    }

    assertEquals(Arrays.asList(seen[0], seen[0], seen[0], seen[0]), Arrays.asList(seen));
  }

  @Test
  public void testUrlSession()
    throws Exception
  {
    startJetty("strategy", "round-robin");

    // The session id given as a ;jsessionid path parameter must pick the same backend as a cookie
    // with that id, and the URI reaches it unchanged.
    String answer = request("GET", "/rr/cart;jsessionid=alice-1?u=url", "www.test", "", "");
    String cookieBackend = backend(get("www.test", "Cookie: JSESSIONID=alice-1\r\n"));

    assertTrue(answer, answer.endsWith("\r\n\r\n" + cookieBackend
                                       + " GET /rr/cart;jsessionid=alice-1?u=url www.test:80\n"));
  }

  @Test
  public void testFailover()
    throws Exception
  {
    startJetty("strategy", "round-robin");

    // With b stopped, round-robin must keep answering from a; once a is stopped too, the servlet
    // answers 503.
    _backends[1].stop();

    for (int i = 0; i < 3; i++) {
      assertEquals("a", backend(get("www.test", "")));
    }

    _backends[0].stop();

    assertTrue(get("www.test", "").startsWith("HTTP/1.1 503 "));
  }

  @Test
  public void testManagementHostRefused()
    throws Exception
  {
    startJetty();

    // The admin.resin host is answered 500 without either backend ever getting a connection.
    assertTrue(get("admin.resin", "").startsWith("HTTP/1.1 500 "));
    assertEquals(0, _backends[0].getConnectionCount() + _backends[1].getConnectionCount());
  }

  /**
   * A body past the 16-bit length of one data code goes in several, both ways.
   */
  @Test
  public void testLongBody()
    throws Exception
  {
    startJetty();

    // 70000 chars is more than 65535, the largest 16-bit length, so the body needs at least two
    // data codes each way.
    char []body = new char[70000];
    Arrays.fill(body, 'x');

    String answer = request("POST", "/", "www.test", "", new String(body));

    assertTrue(answer.startsWith("HTTP/1.1 201 "));
    assertTrue(answer.endsWith("\n" + new String(body)));
  }
}
