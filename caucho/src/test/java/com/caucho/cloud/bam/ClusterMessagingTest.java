/*
 * Tests BAM messaging between the servers of one in-JVM cluster built by TestServers. A query and
 * a message sent from server 0 reach an echo actor on server 2, and the HMTP stream to server 2 is
 * reused across queries. A stopped server yields REMOTE_CONNECTION_FAILED, and a server with
 * another cluster key refuses with NOT_AUTHORIZED. A last test builds a cloud system by hand and
 * checks which names ProDomainManager.findDomain maps to a mailbox. Each test chooses which server
 * it acts as by setting the thread's context loader.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.actor.ActorSender;
import com.caucho.bam.mailbox.Mailbox;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.security.SecurityService;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.hemp.broker.HempBroker;

import org.junit.After;
import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class ClusterMessagingTest
{
  /**
   * Only the tests that build servers set this; the domain test leaves it null, which close
   * checks.
   */
  private TestServers _servers;

  @After
  public void close()
  {
    if (_servers != null)
      _servers.close();
  }

  /**
   * Sends one query and blocks for the answer; the test fails on an error answer or when nothing
   * arrives within ten seconds.
   */
  private static Object query(ActorSender sender, String to, String query)
    throws Exception
  {
    TestServers.Answer answer = new TestServers.Answer();
    sender.query(to, query, answer);
    return answer.getResult();
  }

  /**
   * Waits until the worker has given its stream back to the pool.
   */
  private static HmtpStream idleStream(HmtpPool pool)
    throws InterruptedException
  {
    HmtpStream stream = null;

    // Tries allocate up to 500 times, 10 ms apart, about five seconds in all. A null means the
    // stream is still out, and the assert fails if it never comes back.
    for (int i = 0; i < 500 && stream == null; i++) {
      Thread.sleep(10);
      stream = pool.allocate();
    }

    assertNotNull(stream);
    return stream;
  }

  @Test
  public void queryAndMessageReachAnotherServer()
    throws Exception
  {
    // An externalIndex of -1 marks no server as external, and all three servers share KEY, so they
    // can link to each other.
    _servers = new TestServers(-1, KEY, KEY, KEY);
    TestServers.EchoActor echo2 = _servers.addEcho(2);

    _servers.enter(0);
    ActorSender sender = new AbstractCloudActor("client", null).getSender();
    CloudServer server2 = _servers.getServer(0, 2);
    // The address is the echo actor's name at server 2's BAM admin name, so the query has to leave
    // server 0.
    String to = "echo@" + ClusterServer.getBamAdminName(server2);

    assertEquals("2:a", query(sender, to, "a"));

    sender.message(to, "m");
    assertEquals("m", echo2.pollMessage());

    HmtpPool pool = HmtpPool.create(server2.getData(ClusterServer.class), 1);
    HmtpStream stream = idleStream(pool);

    for (String q : new String[] { "b", "c" }) {
      // The stream is freed before each query so the query can use it, then taken again to see
      // which stream came back.
      pool.free(stream, System.currentTimeMillis());
      assertEquals("2:" + q, query(sender, to, q));
      // assertSame shows that the query used and returned the stream that was just freed, rather
      // than a new one.
      assertSame(stream, idleStream(pool));
    }

    pool.free(stream, System.currentTimeMillis());

    _servers.stop(2);
    // The thread re-enters server 0 so the next query is sent as server 0 to the stopped server 2.
    _servers.enter(0);

    TestServers.Answer answer = new TestServers.Answer();
    sender.query(to, "e", answer);
    assertEquals(BamError.REMOTE_CONNECTION_FAILED, answer.getError().getType());
  }

  @Test
  public void serverWithOtherKeyRefusesLink()
    throws Exception
  {
    // Server 2 has a different key, so it refuses the link from server 0 and the query fails with
    // NOT_AUTHORIZED.
    _servers = new TestServers(-1, KEY, KEY, "other-key");
    _servers.addEcho(2);

    _servers.enter(0);
    ActorSender sender = new AbstractCloudActor("client", null).getSender();
    String to = "echo@" + ClusterServer.getBamAdminName(_servers.getServer(0, 2));

    TestServers.Answer answer = new TestServers.Answer();
    sender.query(to, "a", answer);
    assertEquals(BamError.NOT_AUTHORIZED, answer.getError().getType());
  }

  @Test
  public void findDomainParsesServerNames()
  {
    // The test switches to the system's loader to register services, and finally restores the old
    // loader so later tests are not affected.
    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();

    try {
      ResinSystem system = new ResinSystem("domains");
      Thread.currentThread().setContextClassLoader(system.getClassLoader());
      SecurityService.createAndAddService(KEY);

      CloudSystem cloud = new CloudSystem();
      CloudCluster app = cloud.createCluster("app");
      CloudServer self = app.createPod().createServer("a", "127.0.0.1", 1, false);
      app.getPodList()[0].createServer("b", "127.0.0.1", 2, false);
      cloud.createCluster("my.web").createPod().createServer("c", "127.0.0.1", 3, false);
      // This cluster has an empty id; the assertions below expect it under the name default.
      cloud.createCluster("").createPod().createServer("d", "127.0.0.1", 4, false);
      cloud.setSelfServer(self);

      new NetworkClusterSystem(self);

      ProDomainManager manager
        = new ProDomainManager(self, new HempBroker("0.app.admin.resin"));

      // Names take the form index.cluster.admin.resin, so b is index 1 of app. A user part before
      // @ and a resource after / do not change the mailbox.
      Mailbox mailbox = manager.findDomain("1.app.admin.resin");
      assertNotNull(mailbox);
      assertSame(mailbox, manager.findDomain("echo@1.app.admin.resin"));
      assertSame(mailbox, manager.findDomain("echo@1.app.admin.resin/x"));
      assertSame(mailbox, manager.findDomain("1.app.admin.resin/x"));

      // The dot in my.web appears as an underscore in the domain name.
      assertNotNull(manager.findDomain("0.my_web.admin.resin"));
      assertNotNull(manager.findDomain("0.default.admin.resin"));

      // There is no mailbox for self's own name, for another suffix, for an index past the pod,
      // for an unknown cluster or for a plain host name.
      assertNull(manager.findDomain("0.app.admin.resin"));
      assertNull(manager.findDomain("1.app.admin.other"));
      assertNull(manager.findDomain("7.app.admin.resin"));
      assertNull(manager.findDomain("1.web.admin.resin"));
      assertNull(manager.findDomain("localhost"));

      manager.close();
    } finally {
      Thread.currentThread().setContextClassLoader(oldLoader);
    }
  }
}
