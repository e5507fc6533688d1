/*
 * Tests a tiered cache, where client servers reach one cache server through a TieredCache built
 * from the server's address and port, and values written on one client show up on the other.
 * Writes from a client are sent in the background, so reads go through await, which polls until
 * the expected value appears. Each test first calls startServer, then starts a client's cache
 * service before it makes that client's TieredCache. Before reading through a client's cache, the
 * test calls enter on that client's TestServers.
 */
package com.caucho.distcache;

import com.caucho.cloud.bam.TestServers;
import com.caucho.cloud.topology.CloudServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.cache.CacheException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class TieredCacheTest
{
  private TestServers _server;
  private TestServers _clientA;
  private TestServers _clientB;

  /**
   * A cache server and two client servers, each its own server of one.
   */
  @Before
  public void open()
    throws Exception
  {
    // Each TestServers is built alike with one server, so the cache server and the two clients are
    // three separate one-server groups that meet only through the tiered address.
    _server = new TestServers(-1, KEY);
    _clientA = new TestServers(-1, KEY);
    _clientB = new TestServers(-1, KEY);
  }

  @After
  public void close()
  {
    _server.close();
    _clientA.close();
    _clientB.close();
  }

  /**
   * The value of the key once it is expected, the client's writes being sent in the background.
   */
  private static Object await(AbstractCache cache, String key, Object expected)
    throws InterruptedException
  {
    // Polls up to 100 times at 50 ms, about 5 s in all. A null expected waits for the key to
    // disappear. After the last try the value is returned as it stands, so the caller's
    // assertEquals reports the mismatch instead of this loop.
    Object value = cache.get(key);

    for (int i = 0; i < 100 && (expected == null ? value != null : ! expected.equals(value)); i++) {
      Thread.sleep(50);
      value = cache.get(key);
    }

    return value;
  }

  /**
   * Starts the cache service and the tiered cache server on the cache server; its address.
   */
  private String startServer()
    throws Exception
  {
    _server.startCache(0);
    // The tiered cache server is made only after the cache service of server 0 has started.
    new TieredCacheServer().init();

    CloudServer self = _server.getServer(0, 0);

    // The address and port of the server's only member, joined as host:port for the TieredCache
    // constructor.
    return self.getAddress() + ":" + self.getPort();
  }

  /**
   * Four threads of the calling server that put prefix0 .. prefix23 once start opens.
   */
  private static void startPuts(final TieredCache cache, final String prefix,
                                final CountDownLatch start, List<Thread> threads)
  {
    // Thread t puts indices t, t+4, t+8 and so on below 24, so the four threads cover 0..23 once
    // each, six keys apiece. For example, thread 1 puts prefix1, prefix5, ... prefix21. Each value
    // equals its key.
    for (int t = 0; t < 4; t++) {
      final int first = t;
      Thread thread = new Thread() {
          public void run()
          {
            try {
              // Every thread blocks on the latch so that all puts start together. An interrupt
              // ends the thread without putting anything.
              start.await();
            } catch (InterruptedException e) {
              return;
            }

            for (int i = first; i < 24; i += 4) {
              cache.put(prefix + i, prefix + i);
            }
          }
        };

      thread.start();
      threads.add(thread);
    }
  }

  @Test(timeout = 30000)
  public void clientsShareTheServersValues()
    throws Exception
  {
    String address = startServer();

    _clientA.startCache(0);
    TieredCache first = new TieredCache("t", address);
    first.put("a", "1");
    first.put("b", "2");

    _clientB.startCache(0);
    TieredCache second = new TieredCache("t", address);
    // Client B never wrote a or b, so these values can only have come through the server.
    assertEquals("1", await(second, "a", "1"));
    assertEquals("2", await(second, "b", "2"));

    second.remove("a");

    _clientA.startCache(0);
    // B's remove has to travel through the server before A's read turns null.
    assertNull(await(first, "a", null));
    assertEquals("2", first.get("b"));

    _server.stop(0);

    long start = System.currentTimeMillis();

    try {
      // With the server stopped, the get must throw CacheException, and do so within 10 s instead
      // of hanging until the test's timeout.
      first.get("b");
      fail("server is stopped");
    } catch (CacheException e) {
      assertTrue(System.currentTimeMillis() - start < 10000);
    }
  }

  @Test(timeout = 60000)
  public void putsAtOnceAllArrive()
    throws Exception
  {
    String address = startServer();
    CountDownLatch start = new CountDownLatch(1);
    List<Thread> threads = new ArrayList<Thread>();

    _clientA.startCache(0);
    TieredCache first = new TieredCache("t", address);
    // a first request connects one worker; the puts then connect the others at once
    assertNull(first.get("a"));
    startPuts(first, "a", start, threads);

    _clientB.startCache(0);
    TieredCache second = new TieredCache("t", address);
    assertNull(second.get("b"));
    startPuts(second, "b", start, threads);

    // Releases all eight threads, four per client, at the same moment.
    start.countDown();

    for (Thread thread : threads) {
      thread.join();
    }

    // Each client reads all 24 of the other client's keys. enter makes that client current before
    // each read.
    for (int i = 0; i < 24; i++) {
      _clientA.enter(0);
      assertEquals("b" + i, await(first, "b" + i, "b" + i));
      _clientB.enter(0);
      assertEquals("a" + i, await(second, "a" + i, "a" + i));
    }
  }

  /**
   * A put made after another client's put wins, though its client never read the key.
   */
  @Test(timeout = 30000)
  public void laterPutWins()
    throws Exception
  {
    String address = startServer();
    // A cluster cache named t on the server itself, read directly to see what the server has
    // stored.
    ClusterCache stored = new ClusterCache();
    stored.setName("t");
    stored.init();

    _clientA.startCache(0);
    TieredCache first = new TieredCache("t", address);
    first.put("gorse", "from a");

    _server.enter(0);
    // A's value is on the server before B writes, so B's put is the later one.
    assertEquals("from a", await(stored, "gorse", "from a"));

    _clientB.startCache(0);
    TieredCache second = new TieredCache("t", address);
    second.put("gorse", "from b");

    _clientA.enter(0);
    // A still holds its own earlier value for the key, so this waits for B's value to replace it.
    assertEquals("from b", await(first, "gorse", "from b"));
    _clientB.enter(0);
    assertEquals("from b", second.get("gorse"));
  }
}
