package com.caucho.server.repository;

import com.caucho.bam.proxy.ReplyFutureCallback;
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

  private final Map<String,String> _meta = Collections.singletonMap("user", "test");

  /**
   * count servers in pods of podSize, each with a cluster repository over its own local one.
   */
  private void start(int podSize, int count)
    throws Exception
  {
    String []keys = new String[count];
    Arrays.fill(keys, TestServers.KEY);

    _servers = new TestServers(podSize, -1, keys);
    _locals = new RepositorySpi[count];
    _repositories = new ClusterRepository[count];

    for (int i = 0; i < count; i++) {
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
    return _locals[i].addFile(new ByteArrayInputStream(data.getBytes("UTF-8")));
  }

  private static String read(InputStream is)
  {
    return new Scanner(is, "UTF-8").useDelimiter("\\A").next();
  }

  private String tag(int i, String tag)
  {
    RepositoryTagEntry entry = _repositories[i].getTagMap().get(tag);

    return entry != null ? entry.getRoot() : null;
  }

  @Test
  public void announcedFileIsLoadedOnAnotherServer()
    throws Exception
  {
    start(3, 3);

    _servers.enter(0);
    String sha1 = addFile(0, "file on server 0");
    _repositories[0].getRepositoryManager().notifyFileAdd(sha1);

    _servers.enter(1);
    RepositoryManager manager = _repositories[1].getRepositoryManager();

    assertTrue(manager.load(sha1));
    assertEquals("file on server 0", read(_locals[1].openFile(sha1).openInputStream()));

    assertNull(manager.requestFile(NO_FILE));
    assertFalse(manager.load(NO_FILE));
  }

  @Test
  public void tagsReachTheOtherServersOnUpdate()
    throws Exception
  {
    start(3, 3);

    _servers.enter(0);
    String hashA = addFile(0, "content a");
    String hashB = addFile(0, "content b");

    assertTrue(_repositories[0].putTag("app-a", hashA, _meta));
    assertTrue(_repositories[0].putTag("app-b", hashB, _meta));

    for (int i = 1; i < 3; i++) {
      _servers.enter(i);
      _repositories[i].checkForUpdate();

      assertEquals(hashA, tag(i, "app-a"));
      assertEquals(hashB, tag(i, "app-b"));
      assertTrue(_locals[i].exists(hashA));
    }

    _servers.enter(0);
    assertTrue(_repositories[0].removeTag("app-a", _meta));

    for (int i = 1; i < 3; i++) {
      _servers.enter(i);
      _repositories[i].checkForUpdate();

      assertNull(tag(i, "app-a"));
      assertEquals(hashB, tag(i, "app-b"));
    }
  }

  /**
   * Server 3 is outside the triad: its put goes to the triad, and fails once the triad is down.
   */
  @Test
  public void tagPutFailsWithTheTriadDown()
    throws Exception
  {
    start(4, 4);

    _servers.enter(3);
    assertTrue(_repositories[3].putTag("app", "hash-1", _meta));

    _servers.enter(1);
    _repositories[1].checkForUpdate();
    assertEquals("hash-1", tag(1, "app"));

    for (int i = 0; i < 3; i++) {
      _servers.stop(i);
    }

    _servers.enter(3);
    assertFalse(_repositories[3].putTag("app", "hash-2", _meta));
  }

  /**
   * Server 4 is alone in the second pod; the file is on server 3, outside the primary triad.
   */
  @Test
  public void fileRequestOffThePrimaryPodFallsBackToThePrimaryTriad()
    throws Exception
  {
    start(4, 5);

    _servers.enter(3);
    String sha1 = addFile(3, "file on server 3");
    _repositories[3].getRepositoryManager().notifyFileAdd(sha1);

    _servers.enter(4);
    ReplyFutureCallback<SendFile> future = new ReplyFutureCallback<SendFile>();
    _repositories[4].getRepositoryManager().requestFile(sha1, future);

    assertEquals("file on server 3", read(future.get(10000).getInputStream()));
  }

  @Test
  public void updateAlarmPollsFastThenSlowUntilTheServerStops()
    throws Exception
  {
    start(1, 1);
    _servers.enter(0);

    final List<Long> delays = new ArrayList<Long>();
    Alarm alarm = new Alarm(null) {
        @Override
        public void queue(long delay)
        {
          delays.add(delay);
        }
      };

    RepositoryUpdateAlarm updateAlarm = new RepositoryUpdateAlarm(_repositories[0]);
    updateAlarm.resetUpdateCount(alarm);

    for (int i = 0; i < 25; i++) {
      updateAlarm.handleAlarm(alarm);
    }

    assertEquals(Collections.nCopies(25, RepositoryUpdateAlarm.FAST_UPDATE_TIMEOUT),
                 delays.subList(0, 25));
    assertEquals(RepositoryUpdateAlarm.UPDATE_TIMEOUT, (long) delays.get(25));

    updateAlarm.resetUpdateCount(alarm);
    updateAlarm.handleAlarm(alarm);
    assertEquals(RepositoryUpdateAlarm.FAST_UPDATE_TIMEOUT, (long) delays.get(27));

    _servers.stop(0);
    updateAlarm.handleAlarm(alarm);
    assertEquals(28, delays.size());
  }
}
