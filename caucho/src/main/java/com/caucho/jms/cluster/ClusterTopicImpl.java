/*
 * Publishes a named topic across a cluster through one hash owner and keeps delivery on a local
 * file topic. init hashes the name, finds the triad owner for that hash and sends it a
 * SubscribeTopic through a ClusterQueueSender. It then registers this topic with the MessageSystem
 * under the same hash. send packs each message as a TriadTopicMessage for the owner. The owner's
 * fan-out returns through MessageSystem.onTopicMessage to sendLocal, which stores the message in
 * the FileTopic, and receives are read from named subscriber queues kept in a synchronized map.
 */
package com.caucho.jms.cluster;

import com.caucho.cloud.topology.TriadOwner;
import com.caucho.config.ConfigException;
import com.caucho.jms.FileTopic;
import com.caucho.jms.queue.AbstractQueue;
import com.caucho.jms.queue.AbstractTopic;
import com.caucho.server.cluster.ProServer;
import com.caucho.server.cluster.ServletService;
import com.caucho.server.distcache.HashManager;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;
import com.caucho.util.L10N;
import com.caucho.vfs.Path;

import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Cluster-distributing topic. ServerTopic is located on all servers, but all
 * sends to the topic create a single hash owner. ServerTopic analyzes
 * subscribers and distributes matching subscriptions to the hash owner.
 *
 * Note: Cluster Topic is not distributed instance to instance. I.e. there is
 * a single topic with a single topic owner
 */
public class ClusterTopicImpl<E extends Serializable>
  extends AbstractTopic<E>
  implements ServerDestination<E>
{
  private final static L10N L = new L10N(ClusterTopicImpl.class);
  private static final Logger log 
    = Logger.getLogger(ClusterTopicImpl.class.getName());

  private MessageSystem _messageSystem;

  private FileTopic<E> _fileTopic;

  /**
   * Subscriber lease of 15 minutes (900000 ms), renewed on each access.
   */
  private long _subscriberTimeout = 15 * 60 * 1000L;
  
  private HashMap<String,Subscriber<E>> _subscriberMap 
    = new HashMap<String,Subscriber<E>>();

  private boolean _isSubscribed;

  private boolean _noLocal;

  private TriadOwner _topicOwner;
  private ClusterQueueActor _messageActor;
  private ClusterQueueSender _messageSender;
  private HashKey _topicHash;
  
  public ClusterTopicImpl()
  {
    // An active MessageSystem is required at construction; it is not looked up again later.
    _messageSystem = MessageSystem.getCurrent();
    if (_messageSystem == null) {
      throw new IllegalStateException(L.l("{0} requires an active {1}",
                                          getClass().getSimpleName(),
                                          MessageSystem.class.getSimpleName()));
    }
    
    _fileTopic = new FileTopic<E>();
  }

  public ClusterTopicImpl(String name)
  {
    this();
    
    setName(name);
  }

  public void setPath(Path path)
  {
    _fileTopic.setPath(path);
  }

  public String getUrl()
  {
    return "cluster:name=" + getName();
  }

  public void setCluster(String cluster)
  {
  }
  
  @PostConstruct
  @Override
  protected void init()
  {
    super.init();

    // A null or empty name is rejected, because the topic hash, and with it the owner and the
    // routing key, is derived from the name.
    if (getName() == null || "".equals(getName())) {
      throw new ConfigException(L.l("ServerTopic requires a non-null name."));
    }

    _fileTopic.setName(getName());
    _fileTopic.init();
    
    // The current ServletService must be a ProServer. A null value fails with ConfigException, and
    // a server of another type fails the cast.
    ProServer selfServer = (ProServer) ServletService.getCurrent();
    if (selfServer == null)
      throw new ConfigException(L.l("Cluster Topic must be in a Resin Server context"));

    // The hash of the name picks the triad owner and is the key under which both subscriptions and
    // local delivery are matched.
    _topicHash = new HashManager().generateHash(getName());
    _messageActor = _messageSystem.getActor();
    selfServer.getPod();
    
    _topicOwner = TriadOwner.getHashOwner(_topicHash.getHash());
    _messageSender = _messageActor.createMessageSender(selfServer.getPod(), 
                                                       _topicHash.getHash());

    // The subscription is sent to the owner first, then the topic is registered locally so that
    // onTopicMessage can route incoming messages here by the same hash.
    subscribeTopic();
    
    _messageSystem.subscribeTopic(_topicHash, this);
  }

  @PreDestroy
  protected void destroy()
  {
    // Removing the registration stops onTopicMessage from delivering to this instance.
    _messageSystem.unsubscribeTopic(_topicHash);
  }

  public void subscribeTopic()
  {
    if (log.isLoggable(Level.FINE))
      log.fine(ServletService.getCurrent() + " is subscribing to " + getName() + "ClusterTopic");
    
    _isSubscribed = true;
    
    SubscribeTopic registerMsg 
      = new SubscribeTopic(_topicHash.getHash());

    _messageSender.sendSubscribeTopicMessage(registerMsg, _topicOwner);
  }

  public void send(String msgId, E payload, int priority, long expireTime,
                   String publisherId)
  {
    // The absolute expire time becomes a relative timeout for transport; for example, expireTime
    // now+30000 gives 30000.
    long timeout = expireTime - CurrentTime.getCurrentTime();

    TriadTopicMessage triadTopicMessage 
      = new TriadTopicMessage(msgId, _topicHash.getHash(), payload, priority,
                              timeout, publisherId);

    _messageSender.sendTriadTopicMessage(triadTopicMessage);
  }

  @Override
  public void rollback(String msgId)
  {
    _fileTopic.rollback(msgId);
  }

  @Override
  public void acknowledge(String msgId)
  {
    _fileTopic.acknowledge(msgId);
  }

  public void sendLocal(String msgId, E value, int priority, long timeout,
                        String publisherId)
  {
    // The relative timeout is turned back into an expire time using this server's current time.
    _fileTopic.send(msgId, value, priority, CurrentTime.getCurrentTime() + timeout, publisherId);

    notifyMessageAvailable();
  }

  @Override
  public void sendLocalAsBackup(String msgId, Serializable payload, long timeout)
  {
    throw new UnsupportedOperationException(getClass().getSimpleName());
  }

  @Override
  public E receiveLocal(String subscriber, boolean isAutoAck)
  {
    // The lookup creates the subscriber on first use and renews its lease on each later use.
    Subscriber<E> sub = getSubscriber(subscriber);

    return sub.getQueue().receive(0, true);
  }

  @Override
  public boolean hasMessage(String subscriber)
  {
    Subscriber<E> sub = getSubscriber(subscriber);

    return sub.getQueue().hasMessage();
  }

  private Subscriber<E> getSubscriber(String subscriber)
  {
    // The map lock covers both the lookup and the insert, so concurrent callers with the same name
    // share one Subscriber and one subscriber queue.
    synchronized (_subscriberMap) {
      Subscriber<E> sub = _subscriberMap.get(subscriber);

      if (sub == null) {
        // A new subscriber gets a FileTopic subscriber queue with a null publisher and noLocal set
        // to false.
        sub = new Subscriber<E>(subscriber,
                                createSubscriber(null, subscriber, false));
        _subscriberMap.put(subscriber, sub);
      }
      else
        sub.access();
      
      return sub;
    }
  }

  @Override
  public void removeCluster(String id)
  {
  }

  @Override
  public void notifyMessageAvailable()
  {
  }
  
  @Override
  public AbstractQueue<E> createSubscriber(String publisher, String name, 
                                           boolean noLocal)
  {
    return _fileTopic.createSubscriber(publisher, name, noLocal);
  }

  @Override
  public void closeSubscriber(AbstractQueue<E> subscriber)
  {
    _fileTopic.closeSubscriber(subscriber);
  }
  

  @Override
  @PreDestroy
  public void close()
  {
  }
  
  /**
   * Pairs a subscriber name with its queue and an expiry time. One created at time T expires at
   * T+900000, and each access moves the expiry forward.
   */
  class Subscriber<E1> {
    private final String _name;
    private final AbstractQueue<E1> _queue;
    private long _expires;

    Subscriber(String name, AbstractQueue<E1> queue)
    {
      _name = name;
      _queue = queue;

      _expires = CurrentTime.getCurrentTime() + _subscriberTimeout;
    }

    boolean isExpired()
    {
      // True once the current time has passed the expiry.
      return _expires < CurrentTime.getCurrentTime();
    }

    void access()
    {
      _expires = CurrentTime.getCurrentTime() + _subscriberTimeout;
    }

    AbstractQueue<E1> getQueue()
    {
      return _queue;
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "[" + _name + "]";
    }
  }
}
