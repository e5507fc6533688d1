package com.caucho.distcache;

import com.caucho.cloud.bam.TestServers;
import com.caucho.cloud.topology.CloudServer;

import javax.cache.CacheException;

import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class TieredCacheTest
{
  /**
   * The value of the key once it is expected, the client's writes being sent in the background.
   */
  private static Object await(AbstractCache cache, String key, Object expected)
    throws InterruptedException
  {
    Object value = cache.get(key);

    for (int i = 0; i < 100 && (expected == null ? value != null : ! expected.equals(value)); i++) {
      Thread.sleep(50);
      value = cache.get(key);
    }

    return value;
  }

  @Test(timeout = 30000)
  public void clientsShareTheServersValues()
    throws Exception
  {
    TestServers server = new TestServers(-1, KEY);
    TestServers clientA = new TestServers(-1, KEY);
    TestServers clientB = new TestServers(-1, KEY);

    try {
      server.startCache(0);
      new TieredCacheServer().init();

      CloudServer self = server.getServer(0, 0);
      String address = self.getAddress() + ":" + self.getPort();

      clientA.startCache(0);
      TieredCache first = new TieredCache("t", address);
      first.put("a", "1");
      first.put("b", "2");

      clientB.startCache(0);
      TieredCache second = new TieredCache("t", address);
      assertEquals("1", await(second, "a", "1"));
      assertEquals("2", await(second, "b", "2"));

      second.remove("a");

      clientA.startCache(0);
      assertNull(await(first, "a", null));
      assertEquals("2", first.get("b"));

      server.stop(0);

      long start = System.currentTimeMillis();

      try {
        first.get("b");
        fail("server is stopped");
      } catch (CacheException e) {
        assertTrue(System.currentTimeMillis() - start < 10000);
      }
    } finally {
      server.close();
      clientA.close();
      clientB.close();
    }
  }
}
