/*
 * Proxies each servlet request to a server of a configured cluster over HMUX. init reads the
 * cluster, strategy, sticky-sessions and sticky-generator settings, then builds a
 * LoadBalanceManager for the cluster found through the current self server, and fails if there is
 * none. service encodes the whole request once into a byte array with HmuxProxyWriter and picks a
 * sticky key. It then asks the balancer for servers until proxy gets a first response byte from
 * one, and HmuxProxyReader copies that server's response to the client. The writer, the reader and
 * the balancer are shared by every request, while the encoded bytes and the buffer belong to one
 * call.
 */
package com.caucho.servlets;

import com.caucho.cloud.loadbalance.LoadBalanceManager;
import com.caucho.cloud.loadbalance.StickyRequestHashGenerator;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.config.ConfigException;
import com.caucho.network.balance.ClientSocket;
import com.caucho.util.L10N;
import com.caucho.vfs.ReadStream;
import com.caucho.vfs.WriteStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards requests to the servers of a cluster over HMUX.
 */
public class HmuxLoadBalanceServlet extends GenericServlet
{
  private static final Logger log
    = Logger.getLogger(HmuxLoadBalanceServlet.class.getName());

  private static final L10N L = new L10N(HmuxLoadBalanceServlet.class);

  /**
   * There is one writer and one reader per servlet, and every request thread uses them; the reader
   * also holds the strategy that init later hands to the balancer.
   */
  private final HmuxProxyWriter _proxyWriter = new HmuxProxyWriter();
  private final HmuxProxyReader _proxyReader = new HmuxProxyReader();

  private String _clusterId;
  /**
   * Defaults to true, so when no generator is set the requested session id becomes the sticky key
   * unless sticky-sessions is set to false.
   */
  private boolean _isStickySessions = true;
  /**
   * When set, its hash is the sticky key whatever _isStickySessions says.
   */
  private StickyRequestHashGenerator _stickyGenerator;

  private LoadBalanceManager _loadBalancer;

  public void setCluster(String id)
  {
    _clusterId = id;
  }

  /**
   * Set the load-balance strategy: round-robin, least-connection or adaptive.
   */
  public void setStrategy(String strategy)
    throws ConfigException
  {
    _proxyReader.setStrategy(strategy);
  }

  public void setStickySessions(boolean isStickySessions)
  {
    _isStickySessions = isStickySessions;
  }

  public void setStickyGenerator(StickyRequestHashGenerator sticky)
  {
    _stickyGenerator = sticky;
  }

  /**
   * Reads the settings from the init parameters and gets the cluster's load balancer.
   */
  @Override
  public void init()
    throws ServletException
  {
    String value;

    _proxyWriter.setSessionPrefix(";jsessionid=");

    if ((value = getInitParameter("cluster")) != null)
      setCluster(value);

    // setStrategy stores the name in the proxy reader, and init reads it back from there when it
    // builds the balancer, so this must run before the cluster lookup below.
    if ((value = getInitParameter("strategy")) != null)
      setStrategy(value);

    if ((value = getInitParameter("sticky-sessions")) != null)
      setStickySessions(Boolean.parseBoolean(value));

    // The named class is loaded and built with its no-argument constructor; any failure, including
    // a class that is not a StickyRequestHashGenerator, becomes a ServletException.
    if ((value = getInitParameter("sticky-generator")) != null) {
      try {
        setStickyGenerator((StickyRequestHashGenerator) Class.forName(value).newInstance());
      } catch (Exception e) {
        throw new ServletException(e);
      }
    }

    // With no current self server, or no cluster named _clusterId, no balancer is built and the
    // check below fails init with a ConfigException.
    CloudServer selfServer = NetworkClusterSystem.getCurrentSelfServer();

    CloudCluster cluster
      = selfServer != null ? selfServer.getSystem().findCluster(_clusterId) : null;

    if (cluster != null)
      _loadBalancer = new LoadBalanceManager(cluster, _proxyReader.getStrategy());

    if (_loadBalancer == null)
      throw new ConfigException(L.l("'{0}' is an unknown cluster.", _clusterId));
  }

  /**
   * Sends the request to a server of the cluster, the sticky one first, and copies its answer
   * to the response; a server that is busy or cannot be reached gives way to the next.
   */
  @Override
  public void service(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    // One 8 KB buffer per request serves both to read the request body and to copy the response.
    byte []buffer = new byte[8192];
    // The request is encoded before any server is chosen, because the servlet input stream can be
    // read only once and the same bytes may have to go to several servers.
    byte []hmuxRequest = writeRequest(req, buffer);

    String stickyId = null;

    // Example: with a generator, its hash is the key even when sticky-sessions is false; without a
    // generator but with sticky sessions, a request that carries no session id gives a null key.
    if (_stickyGenerator != null)
      stickyId = _stickyGenerator.getHash(req);
    else if (_isStickySessions)
      stickyId = req.getRequestedSessionId();

    // Holds the addresses already tried and is passed to open together with the sticky key; the
    // loop runs until open returns null.
    HashSet<String> tried = new HashSet<String>();
    ClientSocket client;

    while ((client = _loadBalancer.open(stickyId, tried)) != null) {
      // Recorded before proxying, so the next call to open sees this address when the server
      // refuses.
      tried.add(client.getAddress());

      try {
        if (proxy(client, hmuxRequest, res, buffer))
          return;
      } finally {
        // free runs after a success, after a false return and after an exception from proxy, so
        // each opened client is given back once.
        _loadBalancer.free(client);
      }
    }

    // Reached only when open returns null, which can happen on its first call; the client then
    // gets a 503.
    res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
  }

  /**
   * The request as HMUX codes: the headers, the body in data chunks, the end.
   */
  private byte []writeRequest(HttpServletRequest req, byte []buffer)
    throws ServletException, IOException
  {
    // The encoded request is built in memory, so the whole body is held in the returned array.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    WriteStream ws = new WriteStream(bos);

    _proxyWriter.writeRequestHeaders(req, ws);

    InputStream is = req.getInputStream();
    int len;

    while ((len = is.read(buffer, 0, buffer.length)) > 0) {
      // Each chunk is 'D', a two-byte big-endian length, then the bytes. A full 8192-byte read
      // writes 0x20 then 0x00. A read of 0 ends the loop just as end of stream does.
      ws.write('D');
      ws.write(len >> 8);
      ws.write(len);
      ws.write(buffer, 0, len);
    }

    // The completion code follows the last data chunk, after the body has been read to its end.
    _proxyWriter.writeRequestComplete(req, ws);

    return bos.toByteArray();
  }

  /**
   * Returns false when the request cannot be sent or the server, busy, closes the connection
   * without an answer.
   */
  private boolean proxy(ClientSocket client, byte []hmuxRequest,
                        HttpServletResponse res, byte []buffer)
    throws ServletException, IOException
  {
    ReadStream rs = new ReadStream(client.getInputStream());

    try {
      OutputStream os = client.getOutputStream();
      os.write(hmuxRequest);
      os.flush();

      // Peeks one byte. A server that closes the connection without answering yields -1 and the
      // request moves to the next server; otherwise reset puts the byte back, so readResponse sees
      // the whole response.
      rs.mark(1);

      if (rs.read() < 0)
        return false;

      rs.reset();
    } catch (IOException e) {
      // A failed write or peek is logged at FINE and counts as a refusal rather than an error for
      // the client.
      log.log(Level.FINE, client + " " + e, e);

      return false;
    }

    // Failures from here on are not caught, so once a server has begun to answer, no other server
    // is tried.
    _proxyReader.readResponse(res, rs, buffer);

    return true;
  }
}
