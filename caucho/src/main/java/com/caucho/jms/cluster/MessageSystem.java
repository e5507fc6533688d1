package com.caucho.jms.cluster;

import com.caucho.cloud.topology.CloudServer;
import com.caucho.env.service.AbstractResinSubSystem;
import com.caucho.env.service.ResinSystem;
import com.caucho.jms.file.FileQueueImpl;
import com.caucho.jms.queue.AbstractQueue;
import com.caucho.util.HashKey;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The message system actor handles the queue messages for subsystem
 */
public class MessageSystem extends AbstractResinSubSystem
{
  private static final Logger log
    = Logger.getLogger(MessageSystem.class.getName());
  
  /**
   * Start order among Resin subsystems; start() needs the cluster topology ready.
   */
  public static final int START_PRIORITY = 45;

  private CloudServer _selfServer;

  // Cached map of File Queues for this system
  private ConcurrentHashMap<HashKey,SoftReference<FileQueueImpl<?>>> _queueMap 
    = new ConcurrentHashMap<HashKey,SoftReference<FileQueueImpl<?>>>();

  // Cached map of Server Topics for this system
  private ConcurrentHashMap<HashKey,WeakReference<ClusterTopicImpl<?>>> _topicMap 
    = new ConcurrentHashMap<HashKey,WeakReference<ClusterTopicImpl<?>>>();

  // The Message Actor that can handle messages
  private ClusterQueueActor _messageActor;

  private MessageSystem(CloudServer selfServer)
  {
    _selfServer = selfServer;

    // Triad members get the actor that owns queue storage and topic routing.
    if (_selfServer.isTriad()) {
      _messageActor = new ClusterQueueTriadActor(_selfServer);
    } else {
      _messageActor = new ClusterQueueActor(_selfServer);
    }

  }

  public static MessageSystem createAndAddService(CloudServer selfServer)
  {
    ResinSystem system = preCreate(MessageSystem.class);
    
    MessageSystem service = new MessageSystem(selfServer);
    
    system.addService(MessageSystem.class, service);
    
    return service;
  }

  /**
   * Returns the current message system.
   */
  public static MessageSystem getCurrent()
  {
    return ResinSystem.getCurrentService(MessageSystem.class);
  }
  public ClusterQueueActor getActor()
  {
    return _messageActor;
  }

  @Override
  public int getStartPriority()
  {
    return START_PRIORITY;
  }
  /**
   * Starts the message actor.
   */
  @Override
  public void start()
  {
    _messageActor.start();
  }

  /**
   * Stops the message actor.
   */
  @Override
  public void stop()
  {
    ClusterQueueActor actor = _messageActor;

    if (actor != null) {
      actor.stop();
    }
  }

  /**
   * Get the pooled MessageQueue reference
   */
  AbstractQueue<?> getFileQueue(HashKey queueHash)
  {
    // Queues are soft-cached, so an idle queue may be collected under memory pressure and rebuilt
    // from its hash on the next lookup.
    SoftReference<FileQueueImpl<?>> fileQueueRef = _queueMap.get(queueHash);
    FileQueueImpl<?> fileQueue = null;
    
    if (fileQueueRef != null)
      fileQueue = fileQueueRef.get();

    // Loops because the winning reference may be cleared before it is read back; putIfAbsent makes
    // concurrent callers share one instance. A cleared reference is removed so a new queue can
    // take its place.
    while (fileQueue == null) {
      if (fileQueueRef != null)
        _queueMap.remove(queueHash, fileQueueRef);

      fileQueue = new FileQueueImpl(queueHash.getHash());
      
      fileQueueRef = new SoftReference<FileQueueImpl<?>>(fileQueue);
  
      _queueMap.putIfAbsent(queueHash, fileQueueRef);

      fileQueueRef = _queueMap.get(queueHash);
      if (fileQueueRef != null)
        fileQueue = fileQueueRef.get();
    }

    return fileQueue;
  }

  void subscribeTopic(HashKey queueKey, ClusterTopicImpl<?> topic)
  {
    WeakReference<ClusterTopicImpl<?>> topicRef 
      = new WeakReference<ClusterTopicImpl<?>>(topic);
    
    // Weak reference, so registration does not keep an undestroyed topic alive; a later subscribe
    // with the same key replaces the earlier one.
    _topicMap.put(queueKey, topicRef);
  }

  void unsubscribeTopic(HashKey queueKey)
  {
    _topicMap.remove(queueKey);
  }

  void onTopicMessage(HashKey queueKey, 
                      String msgId, Serializable payload, 
                      int priority, long timeout,
                      String publisherId)
  {
    WeakReference<ClusterTopicImpl<?>> topicRef
      = _topicMap.get(queueKey);

    if (topicRef == null) {
      log.finer("Registered topic doesn't exist for Topic Message: "+ payload);
      return;
    }
    
    ClusterTopicImpl topic = topicRef.get();
    // A collected topic drops the message without a log.
    if (topic != null)
      topic.sendLocal(msgId, payload, priority, timeout, publisherId);
  }
}
