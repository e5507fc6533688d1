/*
 * Tests HttpRestCache against an in-JVM HTTP store built with the JDK's com.sun.net.httpserver,
 * whose map the test reads and writes directly. Values travel as Java-serialized bytes at
 * /store/<key>: get reads what the store holds, put writes the serialized value, and a missing
 * path gives null. Each test starts a one-server TestServers and its cache service before building
 * the cache, and stops both in finally.
 */
package com.caucho.distcache;

import com.caucho.cloud.bam.TestServers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class HttpRestCacheTest
{
  /**
   * Serializes a value the way the assertions expect the cache to, so the stored bytes can be
   * compared with what put sends.
   */
  private static byte []serialize(Object value)
    throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bos);
    out.writeObject(value);
    out.close();

    return bos.toByteArray();
  }

  /**
   * A REST store of bytes by path: GET, PUT and DELETE; 404 for a missing path.
   */
  private static HttpServer startStore(final Map<String,byte[]> store)
    throws IOException
  {
    // Port 0 picks a free port, and a backlog of 0 uses the system default.
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    http.createContext("/store", new HttpHandler() {
        public void handle(HttpExchange exchange)
          throws IOException
        {
          String path = exchange.getRequestURI().getPath();
          String method = exchange.getRequestMethod();
          // The lookup happens before the method is checked, and every method other than PUT and
          // DELETE is served as a read.
          byte []value = store.get(path);

          if (method.equals("PUT")) {
            InputStream is = exchange.getRequestBody();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;

            // The body is copied byte by byte until end of stream, so an empty PUT stores an empty
            // array.
            while ((ch = is.read()) >= 0) {
              bos.write(ch);
            }

            store.put(path, bos.toByteArray());
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(204, -1);
          }
          else if (method.equals("DELETE")) {
            store.remove(path);
            exchange.sendResponseHeaders(204, -1);
          }
          else if (value == null)
            exchange.sendResponseHeaders(404, -1);
          else {
            exchange.sendResponseHeaders(200, value.length);
            exchange.getResponseBody().write(value);
          }

          // The exchange is closed on every branch, including those that send no body.
          exchange.close();
        }
      });

    http.start();

    return http;
  }

  private static String storeUrl(HttpServer http)
  {
    return ("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + http.getAddress().getPort() + "/store");
  }

  @Test
  public void readsAndWritesThroughTheAddress()
    throws Exception
  {
    Map<String,byte[]> store = new ConcurrentHashMap<String,byte[]>();
    HttpServer http = startStore(store);
    TestServers servers = new TestServers(-1, KEY);

    try {
      servers.startCache(0);
      HttpRestCache cache = new HttpRestCache("r", storeUrl(http));

      // The map key includes the /store context path, because the handler stores values under the
      // full request path.
      store.put("/store/a", serialize("1"));
      assertEquals("1", cache.get("a"));

      cache.put("b", "2");
      assertArrayEquals(serialize("2"), store.get("/store/b"));

      assertNull(cache.get("missing"));

      // Removing the entry on the store's side makes the next get return null, so the cache does
      // not answer from an earlier copy.
      store.remove("/store/b");
      assertNull(cache.get("b"));
    } finally {
      servers.close();
      http.stop(0);
    }
  }

  @Test
  public void spaceAndPlusAreOtherKeys()
    throws Exception
  {
    HttpServer http = startStore(new ConcurrentHashMap<String,byte[]>());
    TestServers servers = new TestServers(-1, KEY);

    try {
      servers.startCache(0);
      HttpRestCache cache = new HttpRestCache("r", storeUrl(http));

      // If a space were sent as a plus, these two keys would share one path and the second put
      // would overwrite the first; the two gets show that they stay apart.
      cache.put("pear tree", "1");
      cache.put("pear+tree", "2");
      assertEquals("1", cache.get("pear tree"));
      assertEquals("2", cache.get("pear+tree"));
    } finally {
      servers.close();
      http.stop(0);
    }
  }
}
