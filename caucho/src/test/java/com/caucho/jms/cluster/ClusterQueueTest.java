/*
 * Tests clustered JMS queues and topics over three servers of one cluster. Messages sent on any
 * server land on the server that owns the queue name's hash, and receives elsewhere reach that
 * owner. open starts every server's cache service before any messaging service. Each test makes a
 * queue or topic per server with enter(i) first, sends and receives with absolute expire times
 * from in(ms), and polls queue sizes through size.
 */
package com.caucho.jms.cluster;

import com.caucho.cloud.bam.AbstractCloudActor;
import com.caucho.cloud.bam.TestServers;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.distcache.ClusterCache;
import com.caucho.jms.queue.AbstractQueue;
import com.caucho.jms.queue.MessageCallback;
import com.caucho.jms.message.MessageImpl;
import com.caucho.jms.queue.QueueEntry;
import com.caucho.server.distcache.HashManager;
import com.caucho.util.HashKey;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class ClusterQueueTest
{
  @Rule
  public Timeout _timeout = Timeout.seconds(30);

  private TestServers _servers;

  @Before
  public void open()
    throws Exception
  {
    // Three servers in one cluster, the same layout as the cluster cache tests.
    _servers = new TestServers(-1, KEY, KEY, KEY);

    for (int i = 0; i < 3; i++) {
      _servers.startCache(i);
    }

    // Messaging starts only after all three cache services are up.
    for (int i = 0; i < 3; i++) {
      _servers.startMessages(i);
    }
  }

  @After
  public void close()
  {
    _servers.close();
  }

  /**
   * An absolute time ms from now. send and receive take expire times, not durations.
   */
  private static long in(long ms)
  {
    return System.currentTimeMillis() + ms;
  }

  private static int owner(String name)
  {
    // The primary server index of the triad that owns the name's hash, which is where the queue's
    // messages are kept.
    return TriadOwner.getHashOwner(new HashManager().generateHash(name).getHash())
      .getPrimaryIndex();
  }

  /**
   * The queue on each server, made as a configured queue is: name, then init().
   */
  @SuppressWarnings("unchecked")
  private ClusterQueueImpl<String> []queues(String name)
  {
    // One queue of this name per server. Each is made while its server is current, so each belongs
    // to that server.
    ClusterQueueImpl<String> []queues = new ClusterQueueImpl[3];

    for (int i = 0; i < queues.length; i++) {
      _servers.enter(i);
      queues[i] = new ClusterQueueImpl<String>();
      queues[i].setName(name);
      queues[i].init();
    }

    return queues;
  }

  private int size(ClusterQueueImpl<String> []queues, int i, int expected)
    throws InterruptedException
  {
    _servers.enter(i);

    // Polls up to 500 times at 10 ms, about 5 s, for the expected size, then returns the size as
    // it stands.
    for (int j = 0; j < 500 && queues[i].getQueueSize() != expected; j++) {
      Thread.sleep(10);
    }

    return queues[i].getQueueSize();
  }

  @Test
  public void queueSendsToItsOwnerAndReceivesInOrder()
    throws Exception
  {
    ClusterQueueImpl<String> []queues = queues("q");
    int owner = owner("q");
    // q hashes to server 1, so a send from server 2 goes to another server.
    assertEquals(1, owner);

    _servers.enter(2);
    queues[2].send("m1", "a", 0, in(60000), null);
    // The message sent on server 2 is counted only on the owner, 1.
    assertEquals(1, size(queues, owner, 1));
    _servers.enter(2);
    queues[2].send("m2", "b", 0, in(60000), null);
    assertEquals(2, size(queues, owner, 2));
    assertEquals(0, size(queues, 0, 0));
    assertEquals(0, size(queues, 2, 0));

    _servers.enter(1);
    // The owner receives in send order.
    assertEquals("a", queues[1].receive(in(5000), true));
    assertEquals("b", queues[1].receive(in(5000), true));

    long start = System.currentTimeMillis();
    // An empty queue waits out its 300 ms before returning null. 250 ms leaves room for timer
    // slack.
    assertNull(queues[1].receive(in(300), true));
    assertTrue(System.currentTimeMillis() - start >= 250);

    // a receive on another server polls the owner until the absolute expire time
    _servers.enter(2);
    start = System.currentTimeMillis();
    assertNull(queues[2].receive(in(300), true));
    long time = System.currentTimeMillis() - start;
    // Server 2 is not the owner, yet it still ends near the expire time and well before 5 s.
    assertTrue(time >= 250 && time < 5000);

    _servers.enter(0);
    // Sent from a third server, received on a non-owner.
    queues[0].send("m3", "c", 0, in(60000), null);
    _servers.enter(2);
    assertEquals("c", queues[2].receive(in(5000), true));
  }

  /**
   * Servers started one after the other, each with its services: server 0 takes the later ones
   * for down until they link to it, and a message it sends then reaches the owner, 1.
   */
  @Test
  public void messageSentRightAfterTheStartReachesTheOwner()
    throws Exception
  {
    // Drops the servers that open made, since this test needs them started one at a time.
    close();
    _servers = TestServers.createStopped(KEY, KEY, KEY);

    // Each server starts its messaging right after it starts, without a separate startCache call.
    for (int i = 0; i < 3; i++) {
      _servers.start(i);
      _servers.startMessages(i);
    }

    // Waits for all three to be up, so the send from server 0 does not find the others down.
    _servers.awaitUp(3);
    ClusterQueueImpl<String> []queues = queues("q");
    _servers.enter(0);
    queues[0].send("m1", "a", 0, in(60000), null);
    _servers.enter(2);
    assertEquals("a", queues[2].receive(in(5000), true));
  }

  @Test
  public void eachQueueLivesOnTheOwnerOfItsNameHash()
    throws Exception
  {
    boolean []isOwnerSeen = new boolean[3];

    // Tries up to 20 names, until names owned by servers 0 and 2 have both been tested. Owner 1 is
    // tested too if a name for it comes first.
    for (int n = 0; n < 20 && ! (isOwnerSeen[0] && isOwnerSeen[2]); n++) {
      String name = "queue-" + n;
      int owner = owner(name);

      // A name whose owner was already tested is skipped, so each owner is tested once.
      if (isOwnerSeen[owner])
        continue;

      isOwnerSeen[owner] = true;
      ClusterQueueImpl<String> []queues = queues(name);
      // The sender is the next server after the owner, and (owner + 2) % 3 is the third. Both must
      // end up empty.
      int sender = (owner + 1) % 3;

      _servers.enter(sender);
      queues[sender].send("m", "a", 0, in(60000), null);

      assertEquals(1, size(queues, owner, 1));
      assertEquals(0, size(queues, sender, 0));
      assertEquals(0, size(queues, (owner + 2) % 3, 0));
    }

    // Fails if 20 names did not reach both owners.
    assertTrue(isOwnerSeen[0] && isOwnerSeen[2]);
  }

  @Test
  public void listenerGetsMessageSentLaterOnAnotherServer()
    throws Exception
  {
    ClusterQueueImpl<String> []queues = queues("q");
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    MessageCallback<String> callback = new MessageCallback<String>() {
        public void messageReceived(String msgId, String payload)
        {
          received.add(payload);
        }
      };

    _servers.enter(0);
    // The callback is registered on server 0, and the message is sent on server 1.
    queues[0].addMessageCallback(callback, true);

    _servers.enter(1);
    queues[1].send("m1", "x", 0, in(60000), null);

    // The payload must reach the callback within 10 s.
    assertEquals("x", received.poll(10, TimeUnit.SECONDS));
    queues[0].removeMessageCallback(callback);
  }

  @Test
  public void rollbackRedeliversAndAcknowledgeRemoves()
    throws Exception
  {
    ClusterQueueImpl<String> []queues = queues("q");
    // The owner's own queue, so sends and receives here stay on that server.
    ClusterQueueImpl<String> queue = queues[owner("q")];
    _servers.enter(owner("q"));

    assertFalse(queue.hasMessage());
    queue.send("m1", "x", 0, in(60000), null);
    assertTrue(queue.hasMessage());
    assertEquals(1, queue.getQueueSize());

    // Receives without taking the message away for good. The message no longer counts as waiting,
    // yet can be rolled back.
    QueueEntry<String> entry = queue.receiveEntry(in(1000), false);
    assertEquals("x", entry.getPayload());
    assertFalse(queue.hasMessage());

    // Rollback puts the message back, so it is waiting again and counts in the size.
    queue.rollback(entry.getMsgId());
    assertTrue(queue.hasMessage());
    assertEquals(1, queue.getQueueSize());

    entry = queue.receiveEntry(in(1000), false);
    assertEquals("x", entry.getPayload());
    queue.acknowledge(entry.getMsgId());
    // After the acknowledge, a rollback of the same id does not restore the message.
    queue.rollback(entry.getMsgId());

    assertFalse(queue.hasMessage());
    assertEquals(0, queue.getQueueSize());
    assertNull(queue.receive(in(100), false));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void topicReachesSubscribersOnEveryServer()
    throws Exception
  {
    // One topic named t per server, each made while its server is current.
    ClusterTopicImpl<String> []topics = new ClusterTopicImpl[3];

    for (int i = 0; i < topics.length; i++) {
      _servers.enter(i);
      topics[i] = new ClusterTopicImpl<String>("t");
      topics[i].init();
    }

    // the topic's triad keeps the servers that subscribed
    _servers.enter(owner("t"));
    ClusterCache consumers = new ClusterCache();
    consumers.setName("com.caucho.jms");
    consumers.init();
    // The topic's hash, used as the key under which the com.caucho.jms cache lists the subscribed
    // servers.
    Object topicKey = new HashManager().generateHash("t");

    // Polls up to 5 s for the list to hold all three servers before subscribing. If the wait runs
    // out, the test goes on anyway.
    for (int j = 0; j < 500; j++) {
      List<?> list = (List<?>) consumers.get(topicKey);

      if (list != null && list.size() == 3)
        break;

      Thread.sleep(10);
    }

    _servers.enter(0);
    AbstractQueue<String> sub0 = topics[0].createSubscriber(null, "s0", false);
    _servers.enter(2);
    AbstractQueue<String> sub2 = topics[2].createSubscriber(null, "s2", false);
    // A second subscriber on server 2, closed after the first message.
    AbstractQueue<String> closed = topics[2].createSubscriber(null, "closed", false);

    _servers.enter(1);
    // One send on server 1 reaches the subscribers on servers 0 and 2.
    topics[1].send("m1", "x", 0, in(60000), null);

    assertEquals("x", sub0.receive(in(5000), true));
    assertEquals("x", sub2.receive(in(5000), true));
    assertEquals("x", closed.receive(in(5000), true));

    // After closeSubscriber, the closed subscriber must get nothing from the next send.
    topics[2].closeSubscriber(closed);
    _servers.enter(1);
    topics[1].send("m2", "y", 0, in(60000), null);

    assertEquals("y", sub0.receive(in(5000), true));
    assertEquals("y", sub2.receive(in(5000), true));
    assertNull(closed.receive(in(200), true));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void triadReceiveTakesTheOwnersMessage()
    throws Exception
  {
    // Works on the owner's file queue for q's hash directly, bypassing the cluster queue.
    HashKey hash = new HashManager().generateHash("q");
    _servers.enter(owner("q"));
    AbstractQueue<MessageImpl> queue
      = (AbstractQueue<MessageImpl>) MessageSystem.getCurrent().getFileQueue(hash);
    // The message is put on the owner's file queue directly.
    queue.send("m1", new MessageImpl(), 0, in(60000), null);

    _servers.enter(0);
    TestServers.Answer answer = new TestServers.Answer();
    // From server 0, an actor queries the owner's message actor with a TriadReceiveQuery for the
    // hash.
    new AbstractCloudActor("client", null).getSender()
      .query("message@" + ClusterServer.getBamAdminName(_servers.getServer(0, owner("q"))),
             new TriadReceiveQuery(hash.getHash(), 0, true), answer);

    // The answer is a ReceiveQuery carrying the message's id and its MessageImpl payload.
    ReceiveQuery result = (ReceiveQuery) answer.getResult();
    assertEquals("m1", result.getMsgId());
    assertTrue(result.getPayload() instanceof MessageImpl);
    // The owner's queue is now empty, so the triad receive took the message away.
    assertNull(queue.receive(0, true));
  }

  @Test
  public void remoteReceiveEndsAtItsExpireTime()
    throws Exception
  {
    ClusterQueueImpl<String> []queues = queues("w");
    // w hashes to server 2, so server 1 receives remotely.
    assertEquals(2, owner("w"));

    _servers.enter(1);
    long start = System.currentTimeMillis();
    assertNull(queues[1].receive(in(2000), true));
    long time = System.currentTimeMillis() - start;
    // A remote receive with nothing to take ends at its 2 s expire time, between 1900 and 5000 ms.
    assertTrue(time >= 1900 && time < 5000);

    _servers.enter(0);
    // The same remote path still delivers a message that is sent later.
    queues[0].send("m1", "x", 0, in(60000), null);
    _servers.enter(1);
    assertEquals("x", queues[1].receive(in(5000), true));
  }
}
