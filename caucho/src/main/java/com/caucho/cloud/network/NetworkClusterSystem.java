/*
 * Gives each topology server a ClusterServer data object as pods report it, relays heartbeat
 * changes to registered listeners, and runs the self server's cluster port. start binds the port
 * and schedules an AcceptTask on the thread pool. Each accepted socket goes into the shared
 * _connections set and to its own ConnectionTask, which reads one leading byte to choose between
 * HMTP and a registered extension protocol. An HMTP link must pass AuthStream's signature check on
 * its first packet; after that, its packets are read into the current BamSystem broker until the
 * stream ends. stop clears and closes the server socket, waits for the accept loop to leave, and
 * then closes any sockets still open.
 */
package com.caucho.cloud.network;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.mailbox.MultiworkerMailbox;
import com.caucho.bam.stream.AbstractMessageStream;
import com.caucho.cloud.bam.BamSystem;
import com.caucho.cloud.security.SecurityService;
import com.caucho.cloud.topology.AbstractCloudServerListener;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.env.thread.ThreadPool;
import com.caucho.hmtp.AuthQuery;
import com.caucho.hmtp.AuthResult;
import com.caucho.hmtp.HmtpWebSocketReader;
import com.caucho.hmtp.HmtpWebSocketWriter;
import com.caucho.hmtp.SignedCredentials;
import com.caucho.network.balance.ClientSocket;
import com.caucho.network.balance.ClientSocketFactory;
import com.caucho.network.listen.Protocol;
import com.caucho.network.listen.ProtocolConnection;
import com.caucho.network.listen.SocketLink;
import com.caucho.server.resin.ServerJoinConfig;
import com.caucho.util.L10N;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The cluster network of a server: the ClusterServer data of every topology server, and the
 * self server's cluster port, whose authenticated HMTP connections feed this server's broker.
 */
public class NetworkClusterSystem extends AbstractResinSubSystem
{
  private static final L10N L = new L10N(NetworkClusterSystem.class);

  private static final Logger log
    = Logger.getLogger(NetworkClusterSystem.class.getName());

  public static final int START_PRIORITY = 40;

  private final CloudServer _selfServer;

  /**
   * Listeners told of heartbeat changes by onHeartbeatChange; copy-on-write, so iterating there
   * never conflicts with addServerListener on another thread.
   */
  private final CopyOnWriteArrayList<ClusterServerListener> _serverListeners
    = new CopyOnWriteArrayList<ClusterServerListener>();

  /**
   * Sockets that have been accepted but whose task has not finished: AcceptTask adds each one,
   * ConnectionTask removes it when done, and stop closes whatever remains. It is a concurrent set
   * because these run on different threads.
   */
  private final Set<Socket> _connections
    = ConcurrentHashMap.<Socket>newKeySet();

  /**
   * Extension protocols keyed by the id that handleExtension reads; a later
   * addClusterExtensionProtocol with the same id replaces the earlier protocol.
   */
  private final ConcurrentHashMap<Integer,Protocol> _extensionMap
    = new ConcurrentHashMap<Integer,Protocol>();

  /**
   * Gives each HMTP link a distinct address number: the first link is 1, the next 2, and so on.
   */
  private final AtomicLong _linkCount = new AtomicLong();

  /**
   * Non-null only between start and stop, which is what isActive tests; it is volatile so other
   * threads see stop's null.
   */
  private volatile ServerSocket _serverSocket;
  /**
   * Null before start, in which case stop skips the wait.
   */
  private AcceptTask _acceptTask;

  public NetworkClusterSystem(CloudServer selfServer)
  {
    _selfServer = selfServer;

    // Each pod of each cluster gets its own ClusterServerAttach, so the servers a pod reports
    // through onServerAdd receive ClusterServer data.
    for (CloudCluster cluster : selfServer.getSystem().getClusterList()) {
      for (CloudPod pod : cluster.getPodList()) {
        pod.addServerListener(new ClusterServerAttach());
      }
    }
  }

  public static NetworkClusterSystem getCurrent()
  {
    // May be null when the current ResinSystem has no such service; getCurrentSelfServer passes
    // that null on.
    return ResinSystem.getCurrentService(NetworkClusterSystem.class);
  }

  public static CloudServer getCurrentSelfServer()
  {
    NetworkClusterSystem system = getCurrent();

    return system != null ? system.getSelfServer() : null;
  }

  public CloudServer getSelfServer()
  {
    return _selfServer;
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }

  /**
   * Adds the server's cluster listener to the join configuration.
   */
  public static void configServer(ServerJoinConfig config, CloudServer server)
  {
    // Copies the server's address and port into a new HTTP entry; each call adds one more entry to
    // config.
    ServerJoinConfig.ServerJoinHttp http = config.createHttp();

    http.setAddress(server.getAddress());
    http.setPort(server.getPort());

    config.addHttp(http);
  }

  public void addServerListener(ClusterServerListener listener)
  {
    _serverListeners.add(listener);
  }

  /**
   * Serves the protocol to cluster port connections that name its id.
   */
  public void addClusterExtensionProtocol(int id, Protocol protocol)
  {
    _extensionMap.put(id, protocol);
  }

  boolean isActive()
  {
    return _serverSocket != null;
  }

  void onHeartbeatChange(ClusterServer server, boolean isActive)
  {
    // Listeners are called in registration order, with serverStart when isActive is true and
    // serverStop otherwise; a listener that throws keeps the later ones from being called.
    for (ClusterServerListener listener : _serverListeners) {
      if (isActive)
        listener.serverStart(server);
      else
        listener.serverStop(server);
    }
  }

  /**
   * Opens the self server's cluster port.
   */
  @Override
  public void start()
    throws Exception
  {
    ServerSocket serverSocket = new ServerSocket();
    // setReuseAddress has effect only before bind, which lets a restarted server rebind the port
    // while old connections linger. A bind failure propagates out of start before any field is
    // set.
    serverSocket.setReuseAddress(true);
    serverSocket.bind(new InetSocketAddress(_selfServer.getAddress(),
                                            _selfServer.getPort()));

    // The field is set before the accept task is scheduled, so isActive is already true when start
    // returns.
    _serverSocket = serverSocket;
    _acceptTask = new AcceptTask(serverSocket);

    ThreadPool.getCurrent().schedule(_acceptTask);
  }

  /**
   * Closes the cluster port and its connections. The port takes connections until the accept
   * thread has left accept(), so stop waits for it.
   */
  @Override
  public void stop()
    throws InterruptedException
  {
    ServerSocket serverSocket = _serverSocket;
    // Clearing the field first makes isActive false before the socket closes.
    _serverSocket = null;

    // Closing makes a blocked accept() throw; the loop then sees isClosed and exits.
    close(serverSocket);

    // awaitDone gives up after ten seconds, and stop then goes on regardless.
    if (_acceptTask != null)
      _acceptTask.awaitDone();

    // Iterating the concurrent set is allowed while ConnectionTasks remove entries; closing a
    // socket makes its task's blocked read fail, which ends that task.
    for (Socket s : _connections) {
      close(s);
    }
  }

  private void close(Closeable closeable)
  {
    // Null-tolerant; a close failure is logged at FINEST and swallowed, so stop goes on to the
    // remaining sockets.
    try {
      if (closeable != null)
        closeable.close();
    } catch (IOException e) {
      log.log(Level.FINEST, e.toString(), e);
    }
  }

  private void handleConnection(Socket s)
    throws IOException
  {
    // The buffered stream, not the raw one, is passed on to the handlers, so bytes already
    // buffered past the first are not lost.
    InputStream is = new BufferedInputStream(s.getInputStream());

    // The first byte selects the protocol. Any other value, including -1 at end of stream, is only
    // logged, and ConnectionTask then closes the socket.
    int code = is.read();

    if (code == ClientSocket.HMTP)
      handleHmtp(s, is);
    else if (code == 'P')
      handleExtension(s, is);
    else
      log.fine(L.l("{0} unknown cluster protocol {1}", this, code));
  }

  /**
   * The first packet must be an AuthQuery signed with the cluster system key; later packets go to
   * the broker. A link that is not one-way gets a mailbox for its answers.
   */
  private void handleHmtp(Socket s, InputStream is)
    throws IOException
  {
    // A second byte of 1 marks a one-way link; any other value, including -1, means replies are
    // expected.
    boolean isUnidir = is.read() == 1;

    HmtpWebSocketReader in = new HmtpWebSocketReader(is);
    HmtpWebSocketWriter out = new HmtpWebSocketWriter(s.getOutputStream());

    // For example, the third link gets hmtp-link-3@ followed by the self server's BAM admin name.
    String address = ("hmtp-link-" + _linkCount.incrementAndGet()
                      + "@" + ClusterServer.getBamAdminName(_selfServer));

    out.setAddress(address);

    AuthStream auth = new AuthStream(out, address);

    // AuthStream writes its own reply on out. If no packet arrives or the check fails, the method
    // returns and ConnectionTask closes the socket.
    if (! in.readPacket(auth) || ! auth.isAuthenticated())
      return;

    // Null when no topology server has the sender's name; success is then never signalled.
    ClientSocketFactory peerPool = findClusterSocketPool(auth.getFrom());

    Broker broker = BamSystem.getCurrent().getBroker();
    MultiworkerMailbox linkMailbox = null;

    if (! isUnidir) {
      linkMailbox = new MultiworkerMailbox(address, out, broker, 1);
      broker.addMailbox(linkMailbox);
    }

    try {
      // a server that this one hears from is up, as its heartbeat would tell
      do {
        if (peerPool != null)
          peerPool.success();
      } while (in.readPacket(broker));
    } finally {
      // Runs even if reading throws, so the broker never keeps the mailbox of an ended link.
      if (linkMailbox != null) {
        broker.removeMailbox(linkMailbox);
        linkMailbox.close();
      }
    }
  }

  /**
   * An extension connection starts with 'P', a two-byte length and the protocol id in that many
   * bytes; the registered protocol then has the connection.
   */
  private void handleExtension(Socket s, InputStream is)
    throws IOException
  {
    // For example, the bytes 0x00 0x02 0x01 0x05 give length 2 and id 0x0105, which is 261.
    int length = (is.read() << 8) + is.read();
    int id = 0;

    for (int i = 0; i < length; i++) {
      id = (id << 8) + is.read();
    }

    // An unknown id is logged and the connection is dropped, because ConnectionTask closes it.
    Protocol protocol = _extensionMap.get(id);

    if (protocol == null) {
      log.fine(L.l("{0} unknown cluster extension protocol {1}", this, id));
      return;
    }

    // SocketLink gets the buffered stream, so the protocol reads from just after the id bytes.
    // handleRequest is called until it returns false, and then the socket is closed.
    ProtocolConnection conn = protocol.createConnection(new SocketLink(s, is));

    while (conn.handleRequest()) {
    }
  }

  /**
   * The socket pool to the server of the messaging name, or null.
   */
  private ClientSocketFactory findClusterSocketPool(String bamAdminName)
  {
    // Linear scan over every server of every pod; servers without ClusterServer data are skipped,
    // and the first match wins.
    for (CloudCluster cluster : _selfServer.getSystem().getClusterList()) {
      for (CloudPod pod : cluster.getPodList()) {
        for (CloudServer server : pod.getServerList()) {
          ClusterServer clusterServer = server.getData(ClusterServer.class);

          if (clusterServer != null && clusterServer.getBamAdminName().equals(bamAdminName))
            return clusterServer.getClusterSocketPool();
        }
      }
    }

    return null;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _selfServer.getId() + "]";
  }

  private class ClusterServerAttach extends AbstractCloudServerListener
  {
    @Override
    public void onServerAdd(CloudServer server)
    {
      // Attaches the ClusterServer data that findClusterSocketPool later looks up.
      server.putDataIfAbsent(new ClusterServer(NetworkClusterSystem.this, server));
    }
  }

  private class AcceptTask implements Runnable
  {
    private final ServerSocket _ss;
    private final CountDownLatch _done = new CountDownLatch(1);

    AcceptTask(ServerSocket ss)
    {
      _ss = ss;
    }

    void awaitDone()
      throws InterruptedException
    {
      // Returns after ten seconds even if the loop has not finished; the await result is ignored.
      _done.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void run()
    {
      // An accept error on a socket that is still open is logged and the loop retries; only the
      // close from stop ends the loop.
      while (! _ss.isClosed()) {
        try {
          Socket s = _ss.accept();

          // The socket is registered before its task is scheduled, so stop can close it even
          // before the task starts.
          _connections.add(s);

          ThreadPool.getCurrent().schedule(new ConnectionTask(s));
        } catch (IOException e) {
          log.log(Level.FINEST, e.toString(), e);
        }
      }

      // Counted down only after the loop exits, which releases stop's awaitDone.
      _done.countDown();
    }
  }

  private class ConnectionTask implements Runnable
  {
    private final Socket _s;

    ConnectionTask(Socket s)
    {
      _s = s;
    }

    @Override
    public void run()
    {
      // Whatever the outcome, the socket leaves _connections and is closed here; stop may close
      // the same socket too.
      try {
        handleConnection(_s);
      } catch (IOException e) {
        log.log(Level.FINER, e.toString(), e);
      } finally {
        _connections.remove(_s);
        close(_s);
      }
    }
  }

  /**
   * Handles only the first HMTP packet of a link. Only query sets _isAuthenticated, so a first
   * packet of any other kind leaves the link unauthenticated.
   */
  private static class AuthStream extends AbstractMessageStream
  {
    private final HmtpWebSocketWriter _out;
    private final String _address;

    private boolean _isAuthenticated;
    private String _from;

    AuthStream(HmtpWebSocketWriter out, String address)
    {
      _out = out;
      _address = address;
    }

    boolean isAuthenticated()
    {
      return _isAuthenticated;
    }

    String getFrom()
    {
      return _from;
    }

    @Override
    public void query(long id, String to, String from, Serializable payload)
    {
      SecurityService security = SecurityService.getCurrent();

      // The check needs a SecurityService and an AuthQuery carrying SignedCredentials. This server
      // signs the credentials' uid and nonce itself and compares the result with the signature
      // that was sent.
      if (security != null && payload instanceof AuthQuery
          && ((AuthQuery) payload).getCredentials() instanceof SignedCredentials) {
        SignedCredentials cred
          = (SignedCredentials) ((AuthQuery) payload).getCredentials();

        String signature = security.signSystem(cred.getUid(), cred.getNonce());

        _isAuthenticated = signature.equals(cred.getSignature());
        // The sender is recorded only when the check ran; handleHmtp uses it to find the peer's
        // socket pool.
        _from = from;
      }

      // A reply is always sent, with from and to swapped: success carries this link's address, and
      // failure returns the payload with NOT_AUTHORIZED, after which handleHmtp drops the link.
      if (_isAuthenticated)
        _out.queryResult(id, from, to, new AuthResult(_address));
      else {
        _out.queryError(id, from, to, payload,
                        new BamError(BamError.NOT_AUTHORIZED,
                                     L.l("{0} is not authorized", from)));
      }
    }
  }
}
