/*
 * Serves queue and topic requests on a triad server. The send, poll and receive queries look up a
 * file queue through the shared MessageSystem by the request's queue hash. They answer through the
 * broker with "ok", a PollResult or a ReceiveQuery. Topic subscriptions are stored in a
 * ClusterCache as a list of remote consumers per topic hash. Each topic message is fanned out to
 * that list and delivered locally when a consumer's id is this actor's address. start must run
 * before any handler, because it sets both the message system and the cache.
 */
package com.caucho.jms.cluster;

import com.caucho.bam.Message;
import com.caucho.bam.Query;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.distcache.ClusterCache;
import com.caucho.jms.FileQueue;
import com.caucho.jms.file.FileQueueStore;
import com.caucho.jms.message.MessageImpl;
import com.caucho.jms.queue.AbstractQueue;
import com.caucho.jms.queue.DestinationHandle;
import com.caucho.jms.queue.MessageCallback;
import com.caucho.jms.queue.QueueEntry;
import com.caucho.jms.queue.QueueEntrySelector;
import com.caucho.util.CurrentTime;
import com.caucho.util.HashKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterQueueTriadActor extends ClusterQueueActor
{
  private static final Logger log
    = Logger.getLogger(ClusterQueueTriadActor.class.getName());

  private static final String UID = "message";

  private MessageSystem _messageSystem;

  /**
   * Cluster-wide map from a topic hash to the List of RemoteConsumer entries subscribed to it;
   * each subscribe reads the whole list and writes it back.
   */
  private ClusterCache _remoteConsumersCache;

  private FileQueueStore _store;
  
  private ClusterQueueSender _messageSender;

  public ClusterQueueTriadActor(CloudServer selfServer)
  {
    super(selfServer);
  }

  @Override
  public void start()
  {
    super.start();

    // Fails with IllegalStateException when no MessageSystem is registered, because every query
    // handler resolves queues and local topics through it.
    _messageSystem = MessageSystem.getCurrent();
    if (_messageSystem == null)
      throw new IllegalStateException();
    
    _remoteConsumersCache = new ClusterCache();
    _remoteConsumersCache.setName("com.caucho.jms");
    _remoteConsumersCache.init();
  }

  @Override
  public void stop()
  {
  }

  protected FileQueueStore getStore()
  {
    // Created on the first call and reused afterwards.
    if (_store == null)
      _store = FileQueueStore.create();

    return _store;
  }

  // Send a message with ack
  @Query
  public void triadSendQueue(long id, String to, String from,
                             TriadSendMessage msg)
  {
    if (log.isLoggable(Level.FINE))
      log.fine(this + " message " + msg + " to=" + to + " from=" + from);

      String msgId = msg.getMessageId();
      byte []queueHash = msg.getQueue();
      Serializable payload = msg.getPayload();
      int priority = msg.getPriority();
      long timeout = msg.getTimeout();
      // The message carries a relative timeout, and adding the current time gives the absolute
      // expire time the queue takes. For example, timeout 30000 at time T expires at T+30000.
      // Queue sends pass no publisher id.
      long expireTime = CurrentTime.getCurrentTime() + timeout;
      
      String publisherId = null;
      HashKey key = new HashKey(queueHash);

      AbstractQueue queue = _messageSystem.getFileQueue(key);
      
      queue.send(msgId, payload, priority, expireTime, publisherId);
    
      // The "ok" reply is reached only after queue.send returns, so an exception from send leaves
      // this query without an answer from this method.
      getBroker().queryResult(id, from, to, "ok");
      
  }

  @Query
  public void pollQuery(long id, String to, String from,
                            PollQuery poll)
  {
    byte []queueHash = poll.getQueue();
    HashKey queueKey = new HashKey(queueHash);

    AbstractQueue queue = _messageSystem.getFileQueue(queueKey);

    QueueEntrySelector selector = poll.getSelector();

    long timeout = poll.getTimeout();
    long expireTime = timeout + CurrentTime.getCurrentTime();

    // Polls of at most 1000 are answered within this call, while longer ones register a
    // PollListener and the handler returns at once. For example, timeout 500 receives with expire
    // time now+500, and 5000 is deferred. An empty answer here is a PollResult with both fields
    // null, and this path never fills the message id.
    if (timeout <= 1000) {
      Serializable payload = (Serializable) queue.receive(expireTime, true, selector);

      if (payload != null)
        getBroker().queryResult(id, from, to, new PollResult(null, payload));
      else
        getBroker().queryResult(id, from, to, new PollResult(null, null));
    }
    else {
      scheduleListener(id, to, from, queue, timeout, selector);
    }
      
  }

  private void scheduleListener(long id,
                                String to,
                                String from,
                                AbstractQueue queue,
                                long timeout,
                                QueueEntrySelector selector)
  {
    // The listener keeps the original query id and addresses, so the reply reaches the requester
    // whenever the queue delivers. Deferred polls are always registered with auto-ack.
    MessageCallback listener = new PollListener(id, to, from, timeout, selector);
    
    long expireTime = CurrentTime.getCurrentTime() + timeout;

    boolean isAutoAck = true;
    queue.receive(expireTime, isAutoAck, selector, listener);
  }

  @Query
  public void triadRequest(long id, String to, String from,
                           TriadReceiveQuery query)
  {

    byte []queueHash = query.getQueue();
    HashKey key = new HashKey(queueHash);

    AbstractQueue queue = _messageSystem.getFileQueue(key);

    QueueEntry queueEntry = null;
    if (queue != null) {
      // Unlike pollQuery, the query's timeout goes to receiveEntry as given, without adding the
      // current time.
      queueEntry = queue.receiveEntry(query.getTimeout(), query.isAck(),
                                                 query.getQueueEntrySelector());
    }

    ReceiveQuery result = null;
    if (queueEntry != null) {
      MessageImpl message = (MessageImpl) queueEntry.getPayload();
      if (message != null) {
        try {
          // The destination is set to this actor's "to" address; a failure is only logged, and the
          // message is still returned.
          message.setJMSDestination(new DestinationHandle(to));
        } catch (Exception e) {
          log.log(Level.WARNING, "Failed to set Destination on " + message + " " + e.toString(), e);
        }
        
        result = new ReceiveQuery(queueEntry.getMsgId(),
                                  queueEntry.getLeaseExpires(),
                                  queueEntry.getPriority(),
                                  queueEntry.getExpiresTime(),
                                  message);
      }
    }

    // A missing queue, a missing entry or a null payload all lead to an empty ReceiveQuery, so the
    // requester always gets a reply.
    if (result != null) {
      getBroker().queryResult(id, from, to, result);
    }
    else
      getBroker().queryResult(id, from, to, new ReceiveQuery());
  }
  
  // Subscribes a remote consumer to a local producer
  @Query
  public void processSubscribeTopic(long id, String to, String from,
                                    SubscribeTopic msg)
  {
    // Subscribers are keyed by the topic hash, the same key processTriadTopicMessage derives from
    // msg.getQueue().
    HashKey topicKey = HashKey.create(msg.getTopicId());
    
    List<RemoteConsumer> remoteConsumers = getRemoteConsumers(topicKey);

    if (remoteConsumers == null) {
      remoteConsumers = new ArrayList<RemoteConsumer>();
    }

    RemoteConsumer consumer = new RemoteConsumer(from, msg.isNoLocal());
    // RemoteConsumer equality decides what counts as a duplicate. The list is written back to the
    // cache only when a consumer was added, and the reply is "ok" either way.
    if (! remoteConsumers.contains(consumer)) {
      remoteConsumers.add(consumer);
      
      addRemoteConsumers(topicKey, remoteConsumers);
    }

    getBroker().queryResult(id, from, to, "ok");
  }

  // Delivers a local message to remote consumers
  @Message
  public void processTriadTopicMessage(String to, String from, TriadTopicMessage msg)
  {
    HashKey queueKey = HashKey.create(msg.getQueue());

    List<RemoteConsumer> remoteConsumers = getRemoteConsumers(queueKey);

    // With no subscribers recorded for this topic, the message is dropped and nothing is sent.
    if (remoteConsumers == null)
      return;

    String msgId = msg.getMessageId();
    Serializable payload = msg.getPayload();
    int priority = msg.getPriority();
    long timeout = msg.getTimeout();
    String publisherId = msg.getPublisherId();

    // One TopicMessage is built and sent to every remote consumer; its timeout stays relative.
    TopicMessage topicMessage = new TopicMessage(msgId, msg.getQueue(),
                                                 payload, priority, timeout,
                                                 publisherId);

    // Distribute to all remote consumers
    for (RemoteConsumer consumer : remoteConsumers) {
      // A consumer registered from this actor's own address gets the message through
      // MessageSystem.onTopicMessage into the local topic instead of through a broker message.
      if (consumer.getId().equals(getAddress())) {
        _messageSystem.onTopicMessage(queueKey, msgId, payload,priority, 
                                      timeout, publisherId);
      }
      else {
        // Route to remote consumers
        getBroker().message(consumer.getId(), getAddress(), topicMessage);
      }
    }
  }

  private List<RemoteConsumer> getRemoteConsumers(HashKey queueKey)
  {
    // Unchecked cast of whatever addRemoteConsumers stored; null when the key has no entry.
    return (List<RemoteConsumer>) _remoteConsumersCache.get(queueKey);
  }
  
  private void addRemoteConsumers(HashKey queueKey, 
                                  List<RemoteConsumer> remoteConsumers)
  {
    _remoteConsumersCache.put(queueKey, remoteConsumers);
  }

  /**
   * Answers a deferred poll once: with the message the queue delivers, or with nulls at its expire
   * time. The timeout and selector are kept but not read here.
   */
  class PollListener
    implements MessageCallback {
    /**
     * The query id that the single reply answers; the addresses are passed to queryResult in the
     * same order the other handlers use.
     */
    private long _id;
    private String _to;
    private String _from;
    private long _timeout;
    private QueueEntrySelector _selector;
    
    PollListener(long id, String to, String from, long timeout,
                 QueueEntrySelector selector)
    {
      _id = id;
      _to = to;
      _from = from;
      _timeout = timeout;
      _selector = selector;
    }
    
    public void messageReceived(String msgId, Object value)
    {
      // The delivered value is cast to Serializable so it can travel in a PollResult; unlike the
      // immediate poll path, the message id is included.
      Serializable payload = (Serializable) value;
      
      getBroker().queryResult(_id, _from, _to, new PollResult(msgId, payload));
    }
  }
  
}
