/*
 * Tests how cluster repositories share files and tags among test servers. start creates a
 * TestServers set and, for each server, a local repository wrapped by a ClusterRepository. Each
 * step first enters the server whose repository it then uses. Files are added to a local store and
 * tags are put through the cluster repository. Other servers see the tags after their own
 * checkForUpdate, and the tagged files then exist in their local stores.
 */
package com.caucho.server.repository;

import com.caucho.cloud.bam.TestServers;
import com.caucho.env.repository.RepositorySpi;
import com.caucho.env.repository.RepositoryTagEntry;
import com.caucho.util.Alarm;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClusterRepositoryTest
{
  private static final String NO_FILE = "0000000000000000000000000000000000000000";

  private TestServers _servers;
  private RepositorySpi []_locals;
  private ClusterRepository []_repositories;

  /**
   * Metadata passed with each tag change.
   */
  private final Map<String,String> _meta = Collections.singletonMap("user", "test");

  /**
   * count servers in pods of podSize, each with a cluster repository over its own local one.
   */
  private void start(int podSize, int count)
    throws Exception
  {
    String []keys = new String[count];
    // Every server gets the same TestServers key.
    Arrays.fill(keys, TestServers.KEY);

    // Servers are grouped podSize to a pod, so a count above podSize puts the extra servers in a
    // second pod, as in the five-server test.
    _servers = new TestServers(podSize, -1, keys);
    _locals = new RepositorySpi[count];
    _repositories = new ClusterRepository[count];

    for (int i = 0; i < count; i++) {
      // Each repository is created after entering its server, so it is built in that server's
      // context.
      _servers.enter(i);
      _locals[i] = new RepositorySpi();
      _repositories[i] = new ClusterRepository(_locals[i]);
    }
  }

  @After
  public void close()
  {
    if (_servers != null)
      _servers.close();
  }

  private String addFile(int i, String data)
    throws Exception
  {
    // Returns the key the file is stored under, which the tests then use to tag, open and check
    // it.
    return _locals[i].addFile(new ByteArrayInputStream(data.getBytes("UTF-8")));
  }

  private static String read(InputStream is)
  {
    // The \A delimiter makes next() return the whole stream as one token.
    return new Scanner(is, "UTF-8").useDelimiter("\\A").next();
  }

  private String tag(int i, String tag)
  {
    RepositoryTagEntry entry = _repositories[i].getTagMap().get(tag);

    // null when the server has no entry for the tag, so tests can assert a removal.
    return entry != null ? entry.getRoot() : null;
  }

  @Test
  public void announcedFileIsLoadedOnAnotherServer()
    throws Exception
  {
    start(3, 3);

    _servers.enter(0);
    String sha1 = addFile(0, "file on server 0");
    // Only the notification is sent; server 1 pulls the contents itself with load.
    _repositories[0].getRepositoryManager().notifyFileAdd(sha1);

    _servers.enter(1);
    RepositoryManager manager = _repositories[1].getRepositoryManager();

    // load copies the file into server 1's local store, where openFile then reads it.
    assertTrue(manager.load(sha1));
    assertEquals("file on server 0", read(_locals[1].openFile(sha1).openInputStream()));

    // For a hash no server added, requestFile gives null and load gives false.
    assertNull(manager.requestFile(NO_FILE));
    assertFalse(manager.load(NO_FILE));
  }

  /**
   * Server 0 takes server 1's tag in with its own put, and that tag's file with it.
   */
  @Test
  public void tagsAndTheirFilesReachEveryServerOfThePod()
    throws Exception
  {
    start(4, 4);

    _servers.enter(1);
    String blog = addFile(1, "blog");
    assertTrue(_repositories[1].putTag("web/blog", blog, _meta));

    _servers.enter(0);
    String shop = addFile(0, "shop");
    assertTrue(_repositories[0].putTag("web/shop", shop, _meta));

    for (int i = 0; i < 4; i++) {
      _servers.enter(i);
      // After its update each server must hold both tags and both files, whichever server put
      // them.
      _repositories[i].checkForUpdate();

      assertEquals(blog, tag(i, "web/blog"));
      assertEquals(shop, tag(i, "web/shop"));
      assertTrue(_locals[i].exists(blog) && _locals[i].exists(shop));
    }

    _servers.enter(0);
    assertTrue(_repositories[0].removeTag("web/blog", _meta));

    _servers.enter(2);
    // The removal made on server 0 reaches server 2 with its next update, while the other tag
    // stays.
    _repositories[2].checkForUpdate();
    assertNull(tag(2, "web/blog"));
    assertEquals(shop, tag(2, "web/shop"));
  }

  /**
   * Server 3 is outside the triad: its put reaches the triad with its file, and fails once the
   * triad is down.
   */
  @Test
  public void putOutsideTheTriadSpreadsWithItsFileAndFailsWithTheTriadDown()
    throws Exception
  {
    start(4, 4);

    _servers.enter(3);
    String sha1 = addFile(3, "app 1");
    assertTrue(_repositories[3].putTag("app", sha1, _meta));

    for (int i = 0; i < 3; i++) {
      _servers.enter(i);
      _repositories[i].checkForUpdate();

      assertEquals(sha1, tag(i, "app"));
      assertTrue(_locals[i].exists(sha1));
    }

    // With the first three servers stopped, the put from server 3 returns false.
    for (int i = 0; i < 3; i++) {
      _servers.stop(i);
    }

    _servers.enter(3);
    assertFalse(_repositories[3].putTag("app", "hash-2", _meta));
  }

  /**
   * Server 4 is alone in the second pod: it reads the first pod's tags and files, and its put
   * reaches the first pod with its file.
   */
  @Test
  public void serverOfTheSecondPodSharesTagsAndFilesWithThePrimaryPod()
    throws Exception
  {
    // Five servers in pods of four leave server 4 alone in the second pod.
    start(4, 5);

    _servers.enter(0);
    String shop = addFile(0, "shop");
    assertTrue(_repositories[0].putTag("web/shop", shop, _meta));

    _servers.enter(4);
    _repositories[4].checkForUpdate();
    assertEquals(shop, tag(4, "web/shop"));
    assertTrue(_locals[4].exists(shop));

    String blog = addFile(4, "blog");
    assertTrue(_repositories[4].putTag("web/blog", blog, _meta));

    _servers.enter(3);
    // Server 3, a first-pod server, finds both the tag and the file after its own update.
    _repositories[3].checkForUpdate();
    assertEquals(blog, tag(3, "web/blog"));
    assertTrue(_locals[3].exists(blog));
  }

  @Test
  public void updateAlarmPollsFastThenSlowUntilTheServerStops()
    throws Exception
  {
    start(1, 1);
    _servers.enter(0);

    final List<Long> delays = new ArrayList<Long>();
    // The overridden queue records each requested delay instead of scheduling, so handleAlarm can
    // be driven by hand.
    Alarm alarm = new Alarm(null) {
        @Override
        public void queue(long delay)
        {
          delays.add(delay);
        }
      };

    RepositoryUpdateAlarm updateAlarm = new RepositoryUpdateAlarm(_repositories[0]);
    // resetUpdateCount queues the first delay itself, so index 0 is fast; the 25 handleAlarm calls
    // add indices 1 to 25, the first 24 fast and the 25th the slow UPDATE_TIMEOUT.
    updateAlarm.resetUpdateCount(alarm);

    for (int i = 0; i < 25; i++) {
      updateAlarm.handleAlarm(alarm);
    }

    assertEquals(Collections.nCopies(25, RepositoryUpdateAlarm.FAST_UPDATE_TIMEOUT),
                 delays.subList(0, 25));
    assertEquals(RepositoryUpdateAlarm.UPDATE_TIMEOUT, (long) delays.get(25));

    updateAlarm.resetUpdateCount(alarm);
    updateAlarm.handleAlarm(alarm);
    // The second reset queued index 26 and the next handle index 27, back at the fast timeout.
    assertEquals(RepositoryUpdateAlarm.FAST_UPDATE_TIMEOUT, (long) delays.get(27));

    _servers.stop(0);
    updateAlarm.handleAlarm(alarm);
    // After the server stops, handleAlarm queues nothing, so the count stays at 28.
    assertEquals(28, delays.size());
  }
}
