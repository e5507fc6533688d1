/*
 * Exercises the native select manager that parks idle keepalive connections. Each test builds a
 * manager and opens real loopback sockets, accepting their peer ends from a local server socket.
 * It hands the links to keepalive, then watches the peer side and a shared queue of link names to
 * see which links were woken, timed out or closed. A name in the queue means that link's callback
 * ran; an end-of-stream read on the peer means its socket was closed. Managers kept in _manager
 * are stopped by the after-method before the server socket closes.
 */
package com.caucho.network.listen;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.caucho.bootjni.JniProcess;
import com.caucho.env.service.ResinSystem;
import com.caucho.vfs.JniSocketImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JniSelectManagerTest
{
  /**
   * Names of links whose wake callback ran, in order; tests poll it with a timeout for an expected
   * wake and without one to show nothing else woke.
   */
  private final BlockingQueue<String> _woken = new LinkedBlockingQueue<String>();

  private ServerSocket _server;
  private JniSelectManager _manager;

  @Before
  public void listen()
    throws Exception
  {
    // Port 0 lets the OS pick a free port, with a backlog of 10; connect reads the chosen port
    // back from _server.
    _server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
  }

  @After
  public void close()
    throws Exception
  {
    // Only tests that went through start, or set _manager themselves, leave a manager to stop.
    if (_manager != null)
      _manager.stop();

    _server.close();
  }

  @Test
  public void refusedLicenceLeavesTheServerWithoutSelectManager()
    throws Exception
  {
    // Saved so the finally block can put it back after the system's loader was installed.
    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    ResinSystem system = new ResinSystem("server-0");

    try {
      // Switched before the service is created, so it is created with the system's loader as
      // context.
      Thread.currentThread().setContextClassLoader(system.getClassLoader());

      SocketPollService service = ProSocketPollService.createAndAddService();
      system.start();

      assertSame(service, ResinSystem.getCurrentService(SocketPollService.class));
      // The service is in place and registered, yet after start it has no select manager.
      assertNull(service.getSelectManager());
    } finally {
      // Runs even when an assertion fails, so later tests keep the original context loader.
      system.stop();
      Thread.currentThread().setContextClassLoader(oldLoader);
    }
  }

  @Test
  public void dataWakesItsLinkAndAnIdleLinkTimesOut()
    throws Exception
  {
    JniSelectManager manager = start();
    TcpPort port = new TcpPort(_server.getLocalPort(), false);

    // a waits up to 10 s and b only 200 ms; with the 50 ms check interval set in start, b expires
    // while a is still parked.
    Link a = connect(port, "a", 10000);
    Link b = connect(port, "b", 200);

    assertTrue(manager.keepalive(a._link));
    assertTrue(manager.keepalive(b._link));
    // Two parked links take two slots, so the free count is the max minus 2.
    assertEquals(2, manager.getSelectCount());
    assertEquals(manager.getSelectMax() - 2, manager.getFreeKeepalive());

    // One byte from the peer makes a's socket readable, which should run a's callback.
    a._peer.getOutputStream().write(1);

    assertEquals("a", _woken.poll(5, TimeUnit.SECONDS));

    // the timed out link closes its socket
    assertEquals(-1, b._peer.getInputStream().read());
    // Both links have left the select set, a by waking and b by timing out, so every slot is free
    // again.
    assertEquals(0, manager.getSelectCount());
    assertEquals(manager.getSelectMax(), manager.getFreeKeepalive());
    // b was closed rather than woken, so its name never reaches the queue.
    assertNull(_woken.poll());
    // Waking leaves a's native descriptor open, unlike b's.
    assertTrue(a._link.getSocket().getNativeFd() >= 0);
  }

  @Test
  public void closedPeerWakesAndPortCloseAndStopLetGo()
    throws Exception
  {
    JniSelectManager manager = start();
    TcpPort port = new TcpPort(_server.getLocalPort(), false);
    // A second port object on the same listening port, so onPortClose can single out the one link
    // made with it.
    TcpPort otherPort = new TcpPort(_server.getLocalPort(), false);

    Link closed = connect(port, "closed", 10000);
    Link onPort = connect(port, "onPort", 10000);
    Link onOther = connect(otherPort, "onOther", 10000);

    assertTrue(manager.keepalive(closed._link));
    assertTrue(manager.keepalive(onPort._link));
    assertTrue(manager.keepalive(onOther._link));

    // Closing the peer makes the socket readable at end of stream, which also counts as a wake.
    closed._peer.close();
    assertEquals("closed", _woken.poll(5, TimeUnit.SECONDS));

    // Only onOther was made with otherPort, so only its socket closes and onPort stays as the one
    // parked link.
    manager.onPortClose(otherPort);
    assertEquals(-1, onOther._peer.getInputStream().read());
    assertEquals(1, manager.getSelectCount());

    // Stop closes the last parked socket and zeroes the native handle.
    assertTrue(manager.stop());
    assertEquals(-1, onPort._peer.getInputStream().read());
    assertEquals(0L, field(manager, "_handle"));
    // After stop, keepalive refuses a new link instead of parking it.
    assertFalse(manager.keepalive(connect(port, "late", 10000)._link));
    // Neither the port close nor stop ran any callback.
    assertNull(_woken.poll());
  }

  @Test
  public void selectLimitAndTableFollowTheDescriptorLimit()
    throws Exception
  {
    int fdMax = JniProcess.getFdMax();
    // The select max is the descriptor limit minus 256, so smaller limits skip the test instead of
    // failing it.
    assumeTrue(fdMax > 256);

    JniSelectManager manager = create();

    // For example a limit of 1024 gives a select max of 768, while the connection table has one
    // slot for each of the 1024 descriptors.
    assertEquals(fdMax - 256, manager.getSelectMax());
    assertEquals(fdMax, ((AtomicReferenceArray<?>) field(manager, "_connections")).length());

    // Stored before start so the after-method stops it even if a later assertion fails.
    _manager = manager;
    assertTrue(manager.start());
    // With the limit lowered to one, the second keepalive is the first to be refused.
    manager.setSelectMax(1);

    TcpPort port = new TcpPort(_server.getLocalPort(), false);

    assertTrue(manager.keepalive(connect(port, "first", 10000)._link));
    assertFalse(manager.keepalive(connect(port, "second", 10000)._link));
    assertEquals(0, manager.getFreeKeepalive());
  }

  @Test
  public void closeKeepaliveFreesItsSlot()
    throws Exception
  {
    JniSelectManager manager = start();
    // Four park-and-close rounds against a max of 4; if closeKeepalive kept its slot, the
    // keepalive after the loop would be refused.
    manager.setSelectMax(4);
    Link link = connect(new TcpPort(_server.getLocalPort(), false), "link", 10000);

    for (int i = 0; i < 4; i++) {
      assertTrue(manager.keepalive(link._link));
      manager.closeKeepalive(link._link);
    }

    assertEquals(0, manager.getSelectCount());
    assertTrue(manager.keepalive(link._link));
  }

  /**
   * Builds the manager past create(), whose licence check refuses here.
   */
  private static JniSelectManager create()
    throws Exception
  {
    // The no-argument constructor is not public, so it must be made accessible before newInstance.
    Constructor<JniSelectManager> ctor = JniSelectManager.class.getDeclaredConstructor();
    ctor.setAccessible(true);

    return ctor.newInstance();
  }

  private JniSelectManager start()
    throws Exception
  {
    _manager = create();
    // A 50 ms check interval lets the 200 ms idle timeout in the first data test expire quickly.
    _manager.setCheckInterval(50);

    assertTrue(_manager.start());

    return _manager;
  }

  private static Object field(Object obj, String name)
    throws Exception
  {
    // Reads a private field by name, used for the native handle and the connection table.
    Field field = obj.getClass().getDeclaredField(name);
    field.setAccessible(true);

    return field.get(obj);
  }

  private Link connect(TcpPort port, final String name, long idleTimeout)
    throws Exception
  {
    // Opens a native client socket to the test server and accepts its peer, which the test writes
    // to, closes, or reads end of stream from.
    JniSocketImpl socket = JniSocketImpl.connect(_server.getInetAddress().getHostAddress(),
                                                 _server.getLocalPort());
    Socket peer = _server.accept();
    // A 5 s read timeout turns a socket the manager never closes into a failed read instead of a
    // hang.
    peer.setSoTimeout(5000);

    // The Runnable is the link's wake callback; it records the link's name in _woken.
    TcpSocketLink link = new TcpSocketLink(port, socket, idleTimeout, new Runnable() {
        public void run()
        {
          _woken.add(name);
        }
      });

    return new Link(link, peer);
  }

  /**
   * Pairs the managed link with the accepted peer socket the test drives.
   */
  private static class Link
  {
    private final TcpSocketLink _link;
    private final Socket _peer;

    Link(TcpSocketLink link, Socket peer)
    {
      _link = link;
      _peer = peer;
    }
  }
}
