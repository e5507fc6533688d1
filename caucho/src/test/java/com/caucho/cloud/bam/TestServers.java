package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.Message;
import com.caucho.bam.Query;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.network.ProNetworkClusterSystem;
import com.caucho.cloud.security.SecurityService;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.distcache.cluster.ClusterCacheSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.jms.cluster.MessageSystem;
import com.caucho.server.cluster.ProServer;
import com.caucho.server.distcache.DistCacheSystem;
import com.caucho.server.resin.Resin;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Servers of one cluster pod in this JVM on loopback, each with the services the start registers
 * for it, started.
 */
public class TestServers
{
  public static final String KEY = "test-cluster-key";

  private final ResinSystem []_systems;
  private final CloudServer []_selfServers;
  private final ClassLoader _testLoader = Thread.currentThread().getContextClassLoader();

  /**
   * One server for each cluster system key; the server at externalIndex is external.
   */
  public TestServers(int externalIndex, String ...keys)
    throws Exception
  {
    // The pod size equals the key count, so all servers share one pod.
    this(keys.length, externalIndex, keys);
  }

  /**
   * As above, with the servers in pods of podSize servers, in order.
   */
  public TestServers(int podSize, int externalIndex, String ...keys)
    throws Exception
  {
    this(true, podSize, externalIndex, keys);
  }

  /**
   * Servers of one pod, none started: start(i) starts each.
   */
  public static TestServers createStopped(String ...keys)
    throws Exception
  {
    // An external index of -1 matches no server, so none is external.
    return new TestServers(false, keys.length, -1, keys);
  }

  private TestServers(boolean isStart, int podSize, int externalIndex, String ...keys)
    throws Exception
  {
    // All ports are picked before any server is built, so every server's topology can list every
    // port.
    int []ports = new int[keys.length];
    ServerSocket []sockets = new ServerSocket[keys.length];
    InetAddress loopback = InetAddress.getLoopbackAddress();

    for (int i = 0; i < keys.length; i++) {
      sockets[i] = new ServerSocket(0, 1, loopback);
      ports[i] = sockets[i].getLocalPort();
    }

    for (ServerSocket socket : sockets) {
      // The sockets are closed so the servers can bind these ports themselves later.
      socket.close();
    }

    _systems = new ResinSystem[keys.length];
    _selfServers = new CloudServer[keys.length];

    // Each server gets its own system and its own copy of the whole topology.
    for (int i = 0; i < keys.length; i++) {
      // each server's loader is a child of the test's, not of the server made before it
      Thread.currentThread().setContextClassLoader(_testLoader);
      ResinSystem system = new ResinSystem("server-" + i);
      _systems[i] = system;

      // Entering server i first ties the topology and the services created below to server i's
      // system.
      enter(i);

      CloudCluster cluster = new CloudSystem().createCluster("app");
      CloudPod pod = null;

      for (int j = 0; j < keys.length; j++) {
        // A new pod starts every podSize servers. With podSize 2 and three keys, servers 0 and 1
        // share pod 0 and server 2 is alone in pod 1.
        if (j % podSize == 0)
          pod = cluster.createPod();

        pod.createServer("server-" + j, loopback.getHostAddress(), ports[j],
                         j == externalIndex);
      }

      // Server i is at pod i / podSize, position i % podSize; for i = 2 and podSize 2 that is pod
      // 1, position 0.
      CloudServer self = cluster.getPodList()[i / podSize].getServer(i % podSize);
      self.getSystem().setSelfServer(self);
      _selfServers[i] = self;

      new Resin(system, keys[i]);
      SecurityService.createAndAddService(keys[i]);
      BamSystem.createAndAddService(ClusterServer.getBamAdminName(self));
      system.addService(NetworkClusterSystem.class, new ProNetworkClusterSystem(self));
      HmtpService.createAndAddService(self);

      if (isStart)
        system.start();
    }

    // The thread is left on the test's loader, not on the last server's.
    Thread.currentThread().setContextClassLoader(_testLoader);
  }

  /**
   * Runs the calling thread as server i.
   */
  public void enter(int i)
  {
    Thread.currentThread().setContextClassLoader(_systems[i].getClassLoader());
  }

  /**
   * Server j as server i sees it.
   */
  public CloudServer getServer(int i, int j)
  {
    // j indexes server i's own pod, so with several pods it must be below podSize.
    return _selfServers[i].getPod().getServer(j);
  }

  public EchoActor addEcho(int i)
  {
    enter(i);

    return new EchoActor(i, _selfServers[i].getPod());
  }

  public void start(int i)
    throws Exception
  {
    enter(i);
    _systems[i].start();
  }

  /**
   * Waits until the first count servers take each other for up, as they do once they have linked
   * to each other.
   */
  public void awaitUp(int count)
    throws InterruptedException
  {
    for (int i = 0; i < count; i++) {
      for (int j = 0; j < count; j++) {
        ClusterServer server = getServer(i, j).getData(ClusterServer.class);

        // Each pair is polled every 10 ms for up to about 5 seconds before the assert.
        for (int n = 0; n < 500 && ! server.isHeartbeatActive(); n++) {
          Thread.sleep(10);
        }

        assertTrue(i + " takes " + j + " for down", server.isHeartbeatActive());
      }
    }
  }

  /**
   * Runs server i's cache service, if its start did not.
   */
  public void startCache(int i)
    throws Exception
  {
    enter(i);

    if (DistCacheSystem.getCurrent() == null)
      ClusterCacheSystem.createAndAddService().start();
  }

  /**
   * Runs server i's message service after its cache service, as the start registers them, with
   * its servlet server.
   */
  public void startMessages(int i)
    throws Exception
  {
    startCache(i);
    MessageSystem.createAndAddService(_selfServers[i]).start();
    new ProServer(Resin.getCurrent());
  }

  public void stop(int i)
  {
    _systems[i].stop();
  }

  public void close()
  {
    // Every server is stopped, including any already stopped by stop(i).
    for (ResinSystem system : _systems) {
      system.stop();
    }

    Thread.currentThread().setContextClassLoader(_testLoader);
  }

  /**
   * Answers a query with "<index>:<query>", or null if the query holds "null<index>", or an error
   * if it holds "error<index>"; keeps the messages it gets.
   */
  public static class EchoActor extends AbstractCloudActor
  {
    private final int _index;
    private final BlockingQueue<String> _messages = new LinkedBlockingQueue<String>();

    EchoActor(int index, CloudPod pod)
    {
      super("echo", pod);

      _index = index;
    }

    @Query
    public void echo(long id, String to, String from, String query)
    {
      // The error check runs first, so "error1 null1" sent to server 1 throws rather than
      // answering null.
      if (query.contains("error" + _index))
        throw new IllegalStateException("error on " + _index);

      String result = query.contains("null" + _index) ? null : _index + ":" + query;

      getBroker().queryResult(id, from, to, result);
    }

    @Message
    public void onMessage(String to, String from, String message)
    {
      _messages.add(message);
    }

    public String pollMessage()
      throws InterruptedException
    {
      // This gives null if no message arrives within 10 seconds.
      return _messages.poll(10, TimeUnit.SECONDS);
    }
  }

  /**
   * A query callback that waits for its answer.
   */
  public static class Answer implements QueryCallback
  {
    private final BlockingQueue<Object[]> _answers = new LinkedBlockingQueue<Object[]>();

    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
      // An answer is {payload, error}; a null error marks a result, so a null payload still counts
      // as a result.
      _answers.add(new Object[] { payload, null });
    }

    @Override
    public void onQueryError(String to, String from, Serializable payload, BamError error)
    {
      _answers.add(new Object[] { null, error });
    }

    private Object[] get()
      throws InterruptedException
    {
      // The test fails if neither callback fires within 10 seconds.
      Object []answer = _answers.poll(10, TimeUnit.SECONDS);

      if (answer == null)
        fail("no answer");

      return answer;
    }

    public Object getResult()
      throws InterruptedException
    {
      Object []answer = get();

      if (answer[1] != null)
        fail("error " + answer[1]);

      return answer[0];
    }

    public BamError getError()
      throws InterruptedException
    {
      Object []answer = get();

      if (answer[1] == null)
        fail("result " + answer[0]);

      return (BamError) answer[1];
    }
  }
}
