/*
 * A clustered queue that sends each operation either to a local ClusterQueueManager or to a remote
 * owner through a ClusterQueueSender. The choice depends on whether this server is the primary for
 * the hash of the queue name. init must run after the name, and optionally the cluster, are set,
 * because it builds both the manager and the sender. Remote receives block the caller on a
 * FutureCallback until a poll reply arrives or a grace timeout passes. Listeners run as
 * ListenCallback tasks that drain an in-memory queue, then post a remote poll whose reply feeds
 * that queue again. Serialization replaces the queue with a ClusterQueueHandle listing the target
 * pod's host:port pairs.
 */
package com.caucho.jms.cluster;

import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.config.ConfigException;
import com.caucho.config.Configurable;
import com.caucho.env.thread.ThreadPool;
import com.caucho.jms.MemoryQueue;
import com.caucho.jms.queue.AbstractQueue;
import com.caucho.jms.queue.MessageCallback;
import com.caucho.jms.queue.MessageException;
import com.caucho.jms.queue.QueueEntry;
import com.caucho.jms.queue.QueueEntrySelector;
import com.caucho.loader.Environment;
import com.caucho.server.distcache.HashManager;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.util.L10N;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * xml configuration for a clustered queue
 * using the ClusterQueueManager
 */
public class ClusterQueueImpl<E extends Serializable>
  extends AbstractQueue<E>
{
  private static final L10N L = new L10N(ClusterQueueImpl.class);
  private static final Logger log
    = Logger.getLogger(ClusterQueueImpl.class.getName());

  private ClusterQueueSender _messageSender;
  private MessageSystem _messageSystem;
  private ClusterQueueManager<E> _queueManager;
  private CloudServer _selfServer;
  private CloudPod _pod;
  private String _cluster;

  private CloudPod _targetPod;

  /**
   * Filled only by ListenCallback.messageReceived and drained only by ListenCallback.receive, so
   * it buffers messages that listener polls bring back.
   */
  private MemoryQueue<E> _incomingQueue = new MemoryQueue("incoming");
  /**
   * Registered listener wrappers; every access synchronizes on the list itself, and a removed
   * wrapper is closed so its dispatch loop stops.
   */
  private ArrayList<ListenCallback> _listenerList
    = new ArrayList<ListenCallback>();
  private AtomicInteger _listenerCount = new AtomicInteger();
  private boolean _isBackup;
  private byte[] _queueHash;
  private volatile boolean _hasMessage;

  /**
   * Requires a current MessageSystem, otherwise it throws IllegalStateException; it also captures
   * this server's pod, which init uses as the default target.
   */
  public ClusterQueueImpl()
  {
    _messageSystem = MessageSystem.getCurrent();

    if (_messageSystem == null) {
      throw new IllegalStateException(L.l("{0} requires an active {1}",
    		  getClass().getSimpleName(),
    		  MessageSystem.class.getSimpleName()));
    }

    _selfServer = NetworkClusterSystem.getCurrentSelfServer();

    _pod = _selfServer.getPod();
  }

  /**
   * Runs init at once, so setCluster cannot take effect on the sender for queues built this way.
   */
  public ClusterQueueImpl(String name)
  {
    this();

    setName(name);

    init();
  }

  /**
   * Set true for the backup archive.
   */
  @Configurable
  public void setBackup(boolean isBackup)
  {
    _isBackup = isBackup;
  }

  /**
   * Gets true for the backup archive.
   */
  public boolean isBackup()
  {
    return _isBackup;
  }

  /**
   * Set the cluster on which to create this queue.
   */
  public void setCluster(String cluster)
  {
    // Looks up the cluster through this server's topology and targets its first pod; an unknown
    // name fails with ConfigException. Call before init, since init binds the sender to the target
    // pod.
    CloudCluster cloudCluster
      = _selfServer.getSystem().findCluster(cluster);

    if (cloudCluster == null)
      throw new ConfigException(L.l("'{0}' is an unknown cluster",
                                    cluster));

    _targetPod = cloudCluster.getPodList()[0];
  }

  @Override
  public int getQueueSize()
  {
    // Reads the local file queue's size through the manager, not the remote owner's; it needs init
    // to have run first.
    return _queueManager.getQueueSize();
  }

  @Override
  public int getConsumerCount()
  {
    return _queueManager.getConsumerCount();
  }

  @PostConstruct
  public void init()
  {
    // Null and empty names are both rejected, because the name is the only input to the queue
    // hash.
    if (getName() == null || "".equals(getName())) {
      throw new ConfigException(L.l("ClusterQueue requires a non-null name."));
    }

    String envName = Environment.getEnvironmentName();

    int p = envName.indexOf(':');
    if (p > 0)
      envName = envName.substring(p + 1);

    if (! envName.endsWith("/") && ! getName().startsWith("/"))
      envName = envName + "/" + getName();
    else
      envName = envName + getName();

    // The hash of the bare name, not the environment path, picks both the triad owner and the
    // backing file queue.
    HashKey queueHashKey = new HashManager().generateHash(getName());
    _queueHash = queueHashKey.getHash();

    ClusterQueueActor clusterMessageActor = _messageSystem.getActor();

    // With no setCluster call the queue lives in this server's own pod.
    if (_targetPod == null) {
      _targetPod = _selfServer.getPod();
    }

    _queueManager = new ClusterQueueManager<E>(getName(), queueHashKey);

    _messageSender
      = clusterMessageActor.createMessageSender(_targetPod,
                                                     _queueHash);
  }

  /**
   * Maps a queue hash to its triad owner, the same owner ClusterQueueSender uses for
   * isPrimarySelf.
   */
  protected TriadOwner getQueueOwner(byte []queueHash)
  {
    return TriadOwner.getHashOwner(queueHash);
  }

  /**
   * xa member routine when a message is sent to this queue
   */
  public void send(String msgId,
                   E payload,
                   int priority,
                   long expires,
                   String publisherId)
  {
    // The primary stores the message in its own file queue; any other server forwards it as a
    // triad query. publisherId is not passed on in either case.
    if (_messageSender.isPrimarySelf()) {
      _queueManager.sendLocal(msgId, payload, priority, expires);
    }
    else {
      _messageSender.send(msgId, payload, priority, expires);
    }
  }

  public E receive(long expireTime, boolean isAutoAck)
  {
    return receive(expireTime, isAutoAck, null);
  }

  public E receive(long expireTime, boolean isAutoAck, QueueEntrySelector selector)
  {
    E payload;

    // The remaining time is taken before the remote request is issued, so request latency counts
    // against it.
    long timeout = expireTime - CurrentTime.getCurrentTime();

    if (_messageSender.isPrimarySelf()) {
      // receive on local queue if sender is self

      return _queueManager.receive(expireTime, isAutoAck, selector);
    }
    else {
      // poll remote queue through the message sender

      FutureCallback cb = new FutureCallback();

      _messageSender.receive(expireTime, isAutoAck, selector, cb);

      // A deadline already past becomes zero. A fixed 120 second grace is then added so the wait
      // outlasts the remote poll. For example, expireTime 5 s away gives a 125 s wait, and an
      // expired one gives 120 s. cb.get returns null when no reply comes in time.
      if (timeout < 0)
        timeout = 0;

      timeout += 120 * 1000L;

      payload = cb.get(timeout);
    }

    return payload;
  }

  public QueueEntry<E> receiveEntry(long expireTime, boolean isAutoAck)
    throws MessageException
  {
    return receiveEntry(expireTime, isAutoAck, null);
  }

  public QueueEntry<E> receiveEntry(long expireTime,
				    boolean isAutoAck,
				    QueueEntrySelector selector)
    throws MessageException
  {
    if (_messageSender.isPrimarySelf()) {
      // receive on local queue if sender is self
      return _queueManager.receiveEntry(expireTime, isAutoAck, selector);
    }
    else {
      FutureCallback cb = new FutureCallback();

      long timeout = expireTime - CurrentTime.getCurrentTime();

      _messageSender.receive(expireTime, isAutoAck, selector, cb);

      if (timeout < 0)
        timeout = 0;

      timeout += 120 * 1000L;

      E payload = cb.get(timeout);

      // The remote reply only yields a payload, so the entry gets id "msg" and zero lease,
      // priority and expiry. A null payload, meaning an empty poll, an error or a timeout, gives
      // null.
      if (payload != null) {
        String msgId = "msg";
        long leaseTimeout = 0;
        int priority = 0;
        long expiresTime = 0;

        return new QueueEntryImpl(msgId,
                                  leaseTimeout,
                                  priority,
                                  expiresTime,
                                  payload);
      }
      else {
        return null;
      }
    }
  }

  /**
   * The wrapper is registered under the list lock and then scheduled, so its first run drains the
   * incoming queue and posts a remote poll. ListenCallback always polls with auto-ack true.
   */
  public void addMessageCallback(MessageCallback<E> callback,
                                 boolean isAutoAck)
    throws MessageException
  {
    ListenCallback listen = new ListenCallback(callback);

    synchronized (_listenerList) {
      _listenerList.add(listen);
    }

    ThreadPool.getCurrent().schedule(listen);
  }

  /**
   * Scans from the end and removes the last wrapper whose callback is the same instance, compared
   * by identity. It is closed outside the lock, and unknown callbacks are ignored.
   */
  public void removeMessageCallback(MessageCallback<E> callback)
    throws MessageException
  {
    ListenCallback listen = null;
    synchronized (_listenerList) {
      for (int i = _listenerList.size() - 1; i >= 0; i--) {
        if (_listenerList.get(i).getCallback() == callback) {
          listen = _listenerList.remove(i);
          break;
        }
      }
    }

    if (listen != null) {
      listen.close();
    }
  }

  /**
   * xa member routine when a message rollback occurs on this queue
   */
  public void rollback(String msgId)
  {
    // Rollback and acknowledge always go to the local manager, whichever server is primary.
    _queueManager.rollback(msgId);
  }

  /**
   * xa member routine when a message ack occurs on this queue
   */
  public void acknowledge(String msgId)
  {
    _queueManager.acknowledge(msgId);
  }

  @Override
  public boolean hasMessage()
  {
    // Reports only the local file queue's state.
    return _queueManager.hasMessage();
  }

  public boolean hasMessage(String subscription)
  {
    return hasMessage();
  }

  /**
   * Serialization hook. Each slot of the target pod's server list becomes "address:port", and null
   * server slots leave null entries in the array.
   */
  private Object writeReplace()
  {
    CloudServer []servers = _targetPod.getServerList();
    int serverLength = _targetPod.getServerLength();

    String[] hosts = new String[serverLength];

    for (int i = 0; i < serverLength; i++) {
      CloudServer cloudServer = servers[i];

      if (cloudServer == null)
        continue;

      ClusterServer server
	= cloudServer.getData(ClusterServer.class);

      hosts[i] = server.getAddress() + ":" + server.getPort();
    }

    return new ClusterQueueHandle(getName(),
                                     _targetPod.getCluster().getId(),
                                     hosts);
  }

  @PreDestroy
  public void close()
  {
  }

  /**
   * A one-shot rendezvous between a caller blocked in get and a poll reply delivered to
   * messageReceived.
   */
  class FutureCallback implements MessageCallback<E>
  {
    private volatile boolean _isComplete;
    private E _payload;

    private volatile Thread _thread;

    public boolean isClosed()
    {
      return true;
    }

    /**
     * Publishes the waiting thread before checking the flag, and loops because parkUntil can
     * return early. It returns null on timeout, or whatever payload, possibly null, was delivered.
     */
    public E get(long timeout)
    {
      try {
        _thread = Thread.currentThread();

        long expireTime = CurrentTime.getCurrentTimeActual() + timeout;

        while (! _isComplete
               && CurrentTime.getCurrentTimeActual() < expireTime) {
          LockSupport.parkUntil(expireTime);
        }

        return _payload;
      } finally {
        _thread = null;
      }
    }

    /**
     * The flag is set before _thread is read. Either the waiter sees it set in its loop check, or
     * it has published its thread and gets unparked.
     */
    public void messageReceived(String msgId, E payload)
    {
      synchronized (this) {
        _payload = payload;
        _isComplete = true;
      }

      Thread thread = _thread;
      if (thread != null)
        LockSupport.unpark(thread);
    }
  }

  /**
   * Keeps one listener fed by a cycle: drain the incoming queue, post a remote poll with itself as
   * callback, and let the reply enqueue and dispatch again.
   */
  class ListenCallback
    implements MessageCallback, Runnable
  {
    private MessageCallback<E> _messageCallback;
    private AtomicBoolean _isClosed = new AtomicBoolean();

    ListenCallback(MessageCallback<E> cb)
    {
      _messageCallback = cb;
    }

    public MessageCallback<E> getCallback()
    {
      return _messageCallback;
    }

    /**
     * Delivers every buffered message, then re-arms a single remote poll with a 10 minute expiry,
     * unless closed.
     */
    public void dispatch()
    {
      while (! isClosed() && receive(0)) {
      }

      if (! isClosed()) {
        boolean isAutoAck = true;
        QueueEntrySelector selector = null;
        long expireTime = CurrentTime.getCurrentTime() + 10 * 60 * 1000L;

        _messageSender.receive(expireTime, isAutoAck, selector, this);
      }
    }

    /**
     * Takes an entry with expire time 0 and auto-ack, and returns false when the buffer is empty.
     * Listener exceptions are logged so the drain keeps going.
     */
    private boolean receive(long timeout)
    {
      long expireTime = 0;

      QueueEntry<E> entry = _incomingQueue.receiveEntry(expireTime, true);

      if (entry == null)
        return false;

      try {
        getCallback().messageReceived(entry.getMsgId(), entry.getPayload());
      } catch (Exception e) {
        log.log(Level.WARNING, e.toString(), e);
      }

      return true;
    }

    /**
     * A null msgId marks an empty poll or a query error; nothing is queued, but dispatch still
     * posts the next poll. Received payloads are buffered with priority 0 and a 10 minute expiry.
     */
    public void messageReceived(String msgId, Object payload)
    {
      int priority = 0;
      long expireTime = CurrentTime.getCurrentTime() + 10 * 60 * 1000L;
      String publisherId = null;
      
      if (msgId != null) {
        _incomingQueue.send(msgId, (Serializable) payload, priority, expireTime, publisherId);
      }

      dispatch();
    }

    @Override
    public void run()
    {
      dispatch();
    }

    private boolean isClosed()
    {
      return _isClosed.get();
    }

    /**
     * Only sets the flag; a poll already in flight can still deliver into the buffer, but dispatch
     * stops at its next check.
     */
    public void close()
    {
      _isClosed.set(true);
    }
  }

  /**
   * Minimal entry carrying a payload that arrived from a remote poll.
   */
  class QueueEntryImpl extends QueueEntry<E> {
    public QueueEntryImpl(String msgId,
                           long leaseTimeout,
                           int priority,
                           long expiresTime,
                           E payload)
    {
      super(msgId, leaseTimeout, priority, expiresTime);

      setPayload(payload);
    }
  }
}
