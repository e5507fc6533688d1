/*
 * Lets beans of this server be called from the cluster, and builds interface proxies whose calls
 * travel as call payloads. Each proxy's handler reads the method's last parameter and return type
 * to pick an asynchronous query, a one-way message or a blocking query. Handlers send through one
 * shared sender, either to a fixed address or through the route manager and a triad dispatcher.
 * For a triad owner, the ACTIVE path walks primary, secondary and tertiary and moves on after each
 * error.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.actor.ActorSender;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.manager.BamManager;
import com.caucho.bam.proxy.CallPayload;
import com.caucho.bam.proxy.ProxyActor;
import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.bam.proxy.ReplyFutureCallback;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadDispatcher;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.cloud.topology.TriadShard;
import com.caucho.loader.EnvironmentLocal;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Makes beans of the current server reachable from the cluster, and proxies whose method calls
 * reach the bean of the same uid on another server: a call with a trailing callback is an
 * asynchronous query, a void call a message, any other call a query that waits for its answer.
 */
public class BamCloudManager
{
  /** ACTIVE takes the answer of the first live server; RESULT asks on while the answer is null. */
  public enum ResultEnum { ACTIVE, RESULT };

  /**
   * One manager per environment, shared by all callers in it.
   */
  private static final EnvironmentLocal<BamCloudManager> _localManager
    = new EnvironmentLocal<BamCloudManager>();

  /**
   * Wait limit passed to the reply future when a proxy call blocks for its answer; the triad-first
   * proxies take their own limit instead.
   */
  private static final long TIMEOUT = 10000L;

  private final CloudServer _selfServer;
  private final Broker _broker;
  private final ActorSender _sender;
  private final ClusterRouteManager _routeManager;

  /**
   * The manager registers itself as the actor cloud-manager on this server; that actor's sender
   * carries every outgoing call, and the route manager uses it too.
   */
  private BamCloudManager()
  {
    _selfServer = NetworkClusterSystem.getCurrentSelfServer();
    _broker = BamSystem.getCurrent().getBroker();

    String address = ClusterRouteManager.getAddress("cloud-manager", _selfServer);
    ProxyActor<BamCloudManager> actor
      = new ProxyActor<BamCloudManager>(this, address, _broker);

    _sender = actor.getSender();
    _routeManager = new ClusterRouteManager(_sender, _selfServer);
  }

  /**
   * The manager of the current server.
   */
  public static BamCloudManager create()
  {
    // The lock keeps two threads in one environment from each building a manager and registering a
    // second cloud-manager actor.
    synchronized (_localManager) {
      BamCloudManager manager = _localManager.get();

      if (manager == null) {
        manager = new BamCloudManager();
        _localManager.set(manager);
      }

      return manager;
    }
  }

  public BamManager getBamManager()
  {
    // A new wrapper is built on every call, all over the same broker.
    return new BamManager(_broker);
  }

  /**
   * Registers the bean at uid@<self bam admin name>.
   */
  public <T> ProxyActor<T> registerBeanActor(T bean, String uid)
  {
    return new ProxyActor<T>(bean, ClusterRouteManager.getAddress(uid, _selfServer), _broker);
  }

  public <T> T createProxy(Class<T> api, final String address)
  {
    // Calls go to the one given address, with no triad lookup and no fallback.
    return createProxy(api, new CallHandler(TIMEOUT) {
      @Override
      void query(CallPayload payload, QueryCallback cb)
      {
        _sender.query(address, payload, cb);
      }

      @Override
      void message(CallPayload payload)
      {
        _sender.message(address, payload);
      }
    });
  }

  /**
   * Calls go to every triad server of the self pod but this one.
   */
  public <T> T createTriadAllRemoteProxy(Class<T> api, final String uid)
  {
    return createProxy(api, new CallHandler(TIMEOUT) {
      @Override
      void query(CallPayload payload, QueryCallback cb)
      {
        _routeManager.queryAllTriadRemote(uid, payload, cb);
      }

      @Override
      void message(CallPayload payload)
      {
        _routeManager.messageAllTriadRemote(uid, payload);
      }
    });
  }

  /**
   * Proxies to the pod's triad servers, one for each triad position.
   */
  @SuppressWarnings("unchecked")
  public <T> TriadDispatcher<T> createTriadDispatcher(Class<T> api, String uid, CloudPod pod)
  {
    // The array has one slot per triad position; a slot stays null where the pod has no server at
    // that index.
    T []proxies = (T []) Array.newInstance(api, 3);

    for (int i = 0; i < proxies.length; i++) {
      CloudServer server = pod.getServer(i);

      if (server != null)
        proxies[i] = createProxy(api, ClusterRouteManager.getAddress(uid, server));
    }

    return new TriadDispatcher<T>(proxies);
  }

  public <T> TriadShard<T> createTriadFirstProxyArray(Class<T> api, String uid,
                                                      BamTriadDispatcher.RemoteEnum remote,
                                                      ResultEnum result,
                                                      long timeout)
  {
    return createTriadFirstProxyArray(api, uid, _selfServer.getPod(), remote, result, timeout);
  }

  /**
   * For each owner, a proxy whose calls go to the first server of the owner's triad in the pod.
   */
  @SuppressWarnings("unchecked")
  public <T> TriadShard<T> createTriadFirstProxyArray(Class<T> api, String uid, CloudPod pod,
                                                      BamTriadDispatcher.RemoteEnum remote,
                                                      ResultEnum result,
                                                      long timeout)
  {
    TriadOwner []owners = TriadOwner.values();
    T []proxies = (T []) Array.newInstance(api, owners.length);

    for (TriadOwner owner : owners) {
      // Proxies are stored by owner ordinal, so the shard's slot for an owner matches its position
      // in TriadOwner.values().
      proxies[owner.ordinal()]
        = createProxy(api, new TriadFirstHandler(uid, pod, owner, remote, result, timeout));
    }

    return new TriadShard<T>(proxies);
  }

  private <T> T createProxy(Class<T> api, InvocationHandler handler)
  {
    // The proxy is defined in the interface's class loader and implements only that interface.
    return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api },
                                           handler));
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _selfServer + "]";
  }

  /**
   * Turns a proxy's method call into a call payload, sent as a query or a message.
   */
  private abstract static class CallHandler implements InvocationHandler
  {
    private final long _timeout;

    CallHandler(long timeout)
    {
      _timeout = timeout;
    }

    abstract void query(CallPayload payload, QueryCallback cb);

    abstract void message(CallPayload payload);

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object []args)
    {
      // Object's own methods are answered here and never sent over the network.
      if (method.getDeclaringClass() == Object.class)
        return invokeObject(proxy, method, args);

      Class<?> []types = method.getParameterTypes();
      int length = types.length;
      Object cb = null;

      // Only the last parameter can be a callback. For foo(String, ReplyCallback) called with
      // ("a", cb), length drops from 2 to 1, cb is taken off, and the payload carries ["a"].
      if (length > 0
          && (ReplyCallback.class.isAssignableFrom(types[length - 1])
              || QueryCallback.class.isAssignableFrom(types[length - 1]))) {
        length--;
        cb = args[length];
      }

      // Args is null for a method with no parameters, so an empty array is sent.
      Object []callArgs = args != null ? Arrays.copyOf(args, length) : new Object[0];
      CallPayload payload = new CallPayload(method.getName(), callArgs);

      // A QueryCallback gets the raw answer with its addresses; a ReplyCallback is wrapped so it
      // sees only the payload or the error.
      if (cb instanceof QueryCallback) {
        query(payload, (QueryCallback) cb);
      }
      else if (cb != null) {
        query(payload, new ReplyQueryCallback((ReplyCallback<Object>) cb));
      }
      else if (method.getReturnType() == void.class) {
        // A void method without a callback waits for nothing and returns null.
        message(payload);
      }
      else {
        // Any other method blocks the caller until the answer arrives or the timeout runs out, and
        // returns the answer as the method's result.
        ReplyFutureCallback<Object> future = new ReplyFutureCallback<Object>();

        query(payload, new ReplyQueryCallback(future));

        return future.get(_timeout);
      }

      return null;
    }

    private Object invokeObject(Object proxy, Method method, Object []args)
    {
      // Equality and hash are by proxy identity; any other Object method returns the handler's
      // class name and the declaring class.
      if (method.getName().equals("equals"))
        return proxy == args[0];
      else if (method.getName().equals("hashCode"))
        return System.identityHashCode(proxy);
      else
        return getClass().getSimpleName() + "[" + method.getDeclaringClass() + "]";
    }
  }

  /**
   * Calls go to the owner's primary, secondary or tertiary server: for RESULT, the first with a
   * non-null answer; for ACTIVE, the first live one that answers.
   */
  private class TriadFirstHandler extends CallHandler
  {
    private final String _uid;
    private final CloudPod _pod;
    private final TriadOwner _owner;
    private final BamTriadDispatcher.RemoteEnum _remote;
    private final ResultEnum _result;

    TriadFirstHandler(String uid, CloudPod pod, TriadOwner owner,
                      BamTriadDispatcher.RemoteEnum remote, ResultEnum result, long timeout)
    {
      super(timeout);

      _uid = uid;
      _pod = pod;
      _owner = owner;
      _remote = remote;
      _result = result;
    }

    @Override
    void query(CallPayload payload, QueryCallback cb)
    {
      // A fresh dispatcher is made for every query.
      BamTriadDispatcher dispatcher = BamTriadDispatcher.create(_pod);

      // RESULT hands the call to TriadFirstQuery; ACTIVE starts an ActiveQuery walk over the
      // triad.
      if (_result == ResultEnum.RESULT)
        new TriadFirstQuery(_uid, _owner, dispatcher, _sender, payload, cb, _remote);
      else
        new ActiveQuery(_uid, _owner, dispatcher, payload, cb, _remote).next();
    }

    @Override
    void message(CallPayload payload)
    {
      // Messages ignore the result mode; they go to the first live triad server of the owner.
      _routeManager.messageFirstTriadActive(_uid, payload, _owner, _pod, _remote);
    }
  }

  /**
   * Asks the owner's live servers in triad order until one answers; the last error when none
   * does.
   */
  private class ActiveQuery implements QueryCallback
  {
    private final String _uid;
    private final TriadOwner _owner;
    private final BamTriadDispatcher _dispatcher;
    private final Serializable _payload;
    private final QueryCallback _cb;
    private final BamTriadDispatcher.RemoteEnum _remote;

    /**
     * Next triad position to try, from 0 to 3; it only grows, so no server is asked twice.
     */
    private int _index;
    /**
     * Reported when no server at all accepts the query.
     */
    private BamError _error
      = new BamError(BamError.REMOTE_CONNECTION_FAILED, "no live triad server");

    ActiveQuery(String uid, TriadOwner owner, BamTriadDispatcher dispatcher,
                Serializable payload, QueryCallback cb, BamTriadDispatcher.RemoteEnum remote)
    {
      _uid = uid;
      _owner = owner;
      _dispatcher = dispatcher;
      _payload = payload;
      _cb = cb;
      _remote = remote;
    }

    void next()
    {
      // The walk only picks servers whose heartbeat is active.
      BamTriadDispatcher.ActiveEnum active = BamTriadDispatcher.ActiveEnum.ACTIVE;

      while (_index < 3) {
        boolean isSent;

        // The index moves on before sending, so an error callback resumes at the next position.
        // Example: primary down, so nothing is sent; secondary is sent and fails; onQueryError
        // calls next() with index 2 and the tertiary is tried.
        switch (_index++) {
        case 0:
          isSent = _dispatcher.queryPrimary(_uid, _owner, _sender, _payload, this,
                                            _remote, active);
          break;
        case 1:
          isSent = _dispatcher.querySecondary(_uid, _owner, _sender, _payload, this,
                                              _remote, active);
          break;
        default:
          isSent = _dispatcher.queryTertiary(_uid, _owner, _sender, _payload, this,
                                             _remote, active);
          break;
        }

        if (isSent)
          return;
      }

      // All three positions are used up, so the caller gets the last error seen, with null
      // addresses.
      _cb.onQueryError(null, null, _payload, _error);
    }

    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
      // A result ends the walk; the servers after this one are not asked.
      _cb.onQueryResult(to, from, payload);
    }

    @Override
    public void onQueryError(String to, String from, Serializable payload, BamError error)
    {
      // The newest error replaces the older one, so the final report names the last server that
      // failed.
      _error = error;

      next();
    }
  }

  /**
   * Hands a query's answer to a reply callback.
   */
  private static class ReplyQueryCallback implements QueryCallback
  {
    private final ReplyCallback<Object> _cb;

    ReplyQueryCallback(ReplyCallback<Object> cb)
    {
      _cb = cb;
    }

    @Override
    public void onQueryResult(String to, String from, Serializable payload)
    {
      // Only the payload reaches the reply callback; the addresses are dropped.
      _cb.onReply(payload);
    }

    @Override
    public void onQueryError(String to, String from, Serializable payload, BamError error)
    {
      _cb.onError(error);
    }
  }
}
