/*
 * Tests the cluster cache across three servers of one cluster: a value put on one server is read
 * back on the others. The tests also cover getAndPut, compareAndPut, late-started servers, triad
 * leases, data ids and versioned remote puts, reaching the cache manager and the mnode actor
 * through proxies. _caches holds one ClusterCache named c per server, and every helper calls
 * enter(i) before touching server i. Reads go through get, which polls because a put reaches other
 * servers later.
 */
package com.caucho.distcache.cluster;

import com.caucho.cloud.bam.BamCloudManager;
import com.caucho.cloud.bam.TestServers;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.distcache.ClusterCache;
import com.caucho.server.distcache.DistCacheSystem;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.util.HashKey;
import com.caucho.vfs.StreamSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Random;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class ClusterCacheTest
{
  @Rule
  public Timeout _timeout = Timeout.seconds(30);

  private TestServers _servers;
  /**
   * One cache per server, indexed like the servers of _servers. Each is made by createCache while
   * its server is current.
   */
  private final ClusterCache []_caches = new ClusterCache[3];

  @After
  public void close()
  {
    // _servers stays null until a test starts servers, so a test that fails early still closes
    // cleanly.
    if (_servers != null)
      _servers.close();
  }

  /**
   * Three servers, each with its cache service started.
   */
  private void startServers()
    throws Exception
  {
    // One TestServers with three servers, so all three are members of one cluster, unlike the
    // separate groups in the tiered test.
    _servers = new TestServers(-1, KEY, KEY, KEY);

    for (int i = 0; i < _caches.length; i++) {
      // Each server's cache service is started before its ClusterCache is made.
      _servers.startCache(i);
      createCache(i);
    }
  }

  private void createCache(int i)
  {
    _servers.enter(i);
    _caches[i] = new ClusterCache();
    _caches[i].setName("c");
    _caches[i].init();
  }

  private void put(int i, Object key, Object value)
  {
    _servers.enter(i);
    _caches[i].put(key, value);
  }

  /**
   * The value that server i gets for the key, waiting up to 5 s for the expected one.
   */
  private Object get(int i, Object key, Object expected)
    throws InterruptedException
  {
    Object value = null;

    // Polls up to 250 times at 20 ms, about 5 s. Wrapping both values in one-element arrays lets
    // deepEquals compare a byte[] value by content and treat two nulls as equal.
    for (int n = 0; n < 250; n++) {
      _servers.enter(i);
      value = _caches[i].get(key);

      if (Arrays.deepEquals(new Object[] { value }, new Object[] { expected }))
        break;

      Thread.sleep(20);
    }

    return value;
  }

  private <T> T mnodeProxy(Class<T> api, int from, int to)
  {
    _servers.enter(from);
    // The admin name of server `to`, as seen from server `from`, which is current while it is
    // looked up.
    String address = ClusterServer.getBamAdminName(_servers.getServer(from, to));

    // A BAM proxy for the cache mnode actor on server `to`, so its calls arrive there as remote
    // requests.
    return BamCloudManager.create().createProxy(api, CacheMnodeActor.UID + "@" + address);
  }

  private static byte []hash(String name)
    throws Exception
  {
    // SHA-256 of the UTF-8 name, used both for the cache name c and for the raw keys in the lease
    // test.
    return java.security.MessageDigest.getInstance("SHA-256").digest(name.getBytes("UTF-8"));
  }

  /**
   * The key's hash, as the cache makes it.
   */
  private static byte []keyHash(String key)
    throws Exception
  {
    // The cache name's bytes followed by the Java serialization of the key, hashed with SHA-256.
    // This lets a test look up the entry that a put of this key wrote.
    ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
    keyBytes.write("c".getBytes("UTF-8"));
    ObjectOutputStream keyOut = new ObjectOutputStream(keyBytes);
    keyOut.writeObject(key);
    keyOut.close();

    return java.security.MessageDigest.getInstance("SHA-256").digest(keyBytes.toByteArray());
  }

  private long version(int i, String key)
    throws Exception
  {
    _servers.enter(i);

    // Server i's stored version for the key, read from its own cache manager.
    return DistCacheSystem.getCurrent().getDistCacheManager()
      .getCacheEntry(new HashKey(keyHash(key))).getVersion();
  }

  @Test
  public void putGetUpdateRemove()
    throws Exception
  {
    startServers();

    put(0, "k", "v1");
    put(0, "k2", "w");
    // Both other servers must see the value put on server 0.
    assertEquals("v1", get(1, "k", "v1"));
    assertEquals("v1", get(2, "k", "v1"));

    // An update from another server replaces v1 everywhere.
    put(2, "k", "v2");
    assertEquals("v2", get(0, "k", "v2"));

    _servers.enter(1);
    _caches[1].remove("k");

    // The remove on server 1 must reach every server, while k2 is left untouched.
    for (int i = 0; i < 3; i++) {
      assertNull(get(i, "k", null));
    }

    assertEquals("w", get(1, "k2", "w"));
  }

  @Test
  public void largeValueComesBackWhole()
    throws Exception
  {
    startServers();

    // 100 KiB of bytes from a fixed seed, large enough to test that a value comes back whole and
    // repeatable between runs.
    byte []value = new byte[100 * 1024];
    new Random(7).nextBytes(value);

    put(0, "big", value);
    assertArrayEquals(value, (byte []) get(2, "big", value));
  }

  @Test
  public void getAndPutAndCompareAndPut()
    throws Exception
  {
    startServers();

    put(1, "k", "a");
    assertEquals("a", get(0, "k", "a"));
    assertEquals("a", get(2, "k", "a"));

    _servers.enter(0);
    // getAndPut returns the value it replaced.
    assertEquals("a", _caches[0].getAndPut("k", "b"));
    assertEquals("b", get(2, "k", "b"));

    // The version that server 2 holds after b has arrived there.
    long version = version(2, "k");
    assertTrue(_caches[2].compareAndPut("k", version, "c"));
    // The first compareAndPut changed the version, so the same version no longer matches and d is
    // refused.
    assertFalse(_caches[2].compareAndPut("k", version, "d"));
    assertEquals("c", get(0, "k", "c"));
  }

  /**
   * Servers started one after the other, each with its cache service: a server takes the ones
   * started after it for down until they link to it. Server 2 starts after the puts and catches
   * up through its startup updates alone.
   */
  @Test
  public void serversStartedOneAfterTheOther()
    throws Exception
  {
    // Servers made stopped, so they can be started one at a time.
    _servers = TestServers.createStopped(KEY, KEY, KEY);

    for (int i = 0; i < 2; i++) {
      _servers.start(i);
      _servers.startCache(i);
      createCache(i);
    }

    // Waits until two servers are up before putting, so each sees the other.
    _servers.awaitUp(2);
    put(0, "k", "v");
    put(1, "k2", "w");
    assertEquals("v", get(1, "k", "v"));
    assertEquals("w", get(0, "k2", "w"));

    // Server 2 starts only after k and k2 were put.
    _servers.start(2);
    _servers.startCache(2);
    _servers.awaitUp(3);

    // no get has asked for the entries yet
    for (int n = 0; n < 250 && readRows(2) == null; n++) {
      Thread.sleep(20);
    }

    // Server 2's data backing holds updates before any cache on it exists, so they came with its
    // startup and not from a get.
    assertNotNull(readRows(2));

    createCache(2);
    // The first reads on server 2 find values put before it started.
    assertEquals("v", get(2, "k", "v"));
    assertEquals("w", get(2, "k2", "w"));

    put(0, "k3", "x");
    assertEquals("x", get(2, "k3", "x"));
  }

  private Object readRows(int i)
  {
    _servers.enter(i);

    // The updates in server i's data backing, or null while it holds none.
    return DistCacheSystem.getCurrent().getDistCacheManager().getDataBacking().getUpdates(0, 0);
  }

  @Test
  public void missingKeyIsNull()
    throws Exception
  {
    startServers();

    _servers.enter(1);
    // A key never put reads as null, not as an error.
    assertNull(_caches[1].get("nobody"));
  }

  /**
   * Only the primary server of the key's triad owner records the lease of a remote get; the owner
   * A_C has ordinal 1 and primary 0.
   */
  @Test
  public void triadPrimaryRecordsLease()
    throws Exception
  {
    startServers();

    byte []key = null;

    // Tries key0, key1, ... until the hash's triad owner is A_C. The null test lets the first pass
    // run.
    for (int i = 0; key == null || TriadOwner.getHashOwner(key) != TriadOwner.A_C; i++) {
      key = hash("key" + i);
    }

    byte []cacheKey = hash("c");

    for (int i = 0; i < 3; i++) {
      // Server i receives a remote localGet from the next server, (i + 1) % 3, with 5 as the lease
      // owner.
      mnodeProxy(CacheMnodeProxy.class, (i + 1) % 3, i).localGet(key, cacheKey, 0, 5);
      _servers.enter(i);
      // Only server 0, the primary of A_C, records 5. Servers 1 and 2 keep -1.
      assertEquals(i == 0 ? 5 : -1, DistCacheSystem.getCurrent().getDistCacheManager()
                   .getCacheEntry(new HashKey(key)).getMnodeEntry().getLeaseOwner());
    }
  }

  /**
   * A data id of 0 stands for no data.
   */
  @Test
  public void noDataIsNotAvailable()
    throws Exception
  {
    startServers();

    _servers.enter(0);
    // A data manager for server 0, over that server's own data backing.
    CacheDataManager dataManager
      = new CacheDataManager(NetworkClusterSystem.getCurrent().getSelfServer(),
                             DistCacheSystem.getCurrent().getDistCacheManager().getDataBacking());

    assertFalse(dataManager.isDataAvailable(0));
    // Saving one byte yields an id that is reported available.
    assertTrue(dataManager.isDataAvailable(dataManager.saveData(new StreamSource(new byte[1]))));
  }

  /**
   * A remote update older than the stored version is dropped; a newer one is stored.
   */
  @Test
  public void localPutKeepsNewerVersion()
    throws Exception
  {
    startServers();

    // Two puts, so the stored value on server 1 is b.
    put(0, "k", "a");
    put(0, "k", "b");
    assertEquals("b", get(1, "k", "b"));

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bos);
    out.writeObject("old");
    out.close();
    byte []data = bos.toByteArray();

    long version = version(1, "k");
    byte []key = keyHash("k");

    // Sends remote localPut calls from server 0 to server 1.
    CacheMnodeLocalProxy proxy = mnodeProxy(CacheMnodeLocalProxy.class, 0, 1);
    MnodeUpdate stale = new MnodeUpdate(42, data.length, 1);
    // The update with version 1 is treated as older than the stored version. localPut answers with
    // the unchanged stored version, and the value stays b.
    assertEquals(version, proxy.localPut(key, hash("c"), stale, new StreamSource(data)).getVersion());
    assertEquals("b", get(1, "k", "b"));

    // One past the stored version, so this update is newer and is stored.
    MnodeUpdate newer = new MnodeUpdate(42, data.length, version + 1);
    assertEquals(version + 1, proxy.localPut(key, hash("c"), newer, new StreamSource(data)).getVersion());
    // The stored value is now the serialized "old" string sent with the newer update.
    assertEquals("old", get(1, "k", "old"));
  }
}
