/*
 * Wraps the file queue that the current MessageSystem provides for a queue hash. Reads,
 * acknowledges, rollbacks, sizes and sendLocal all delegate to that file queue, so it is the
 * storage used when this server is the primary owner. writeReplace serializes it as a
 * ClusterQueueHandle for this server's own pod.
 */
package com.caucho.jms.cluster;

import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.network.NetworkClusterSystem;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.jms.queue.AbstractQueue;
import com.caucho.jms.queue.QueueEntry;
import com.caucho.jms.queue.QueueEntrySelector;
import com.caucho.util.HashKey;
import com.caucho.util.L10N;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PreDestroy;

/**
 * Manages the local file queue behind a cluster message queue
 */
class ClusterQueueManager<E extends Serializable>
{
  private static final L10N L = new L10N(ClusterQueueManager.class);
  private static final Logger log
    = Logger.getLogger(ClusterQueueManager.class.getName());

  private MessageSystem _messageSystem;

  private CloudServer _selfServer;
  private CloudPod _pod;

  private TriadOwner _queueOwner;
  private AbstractQueue<E> _fileQueue;

  private boolean _isBackup;
  private byte []_queueHash;
  private volatile boolean _hasMessage;

  private String _name;

  /**
   * Fails with IllegalStateException when no MessageSystem is current. Otherwise it captures this
   * server's pod and looks up the file queue by the name's hash key.
   */
  public ClusterQueueManager(String name, HashKey queueHash)
  {
    _name = name;

    _messageSystem = MessageSystem.getCurrent();

    if (_messageSystem == null) {
      throw new IllegalStateException(L.l("{0} requires an active {1}",
    		  getClass().getSimpleName(),
    		  MessageSystem.class.getSimpleName()));
    }

    _selfServer = NetworkClusterSystem.getCurrentSelfServer();

    _pod = _selfServer.getPod();

    _fileQueue = (AbstractQueue)
      _messageSystem.getFileQueue(queueHash);
  }

  /**
   * Set true for the backup archive.
   */
  void setBackup(boolean isBackup)
  {
    _isBackup = isBackup;
  }

  /**
   * Gets true for the backup archive.
   */
  boolean isBackup()
  {
    return _isBackup;
  }

  public int getQueueSize()
  {
    return _fileQueue.getQueueSize();
  }

  public int getConsumerCount()
  {
    return _fileQueue.getConsumerCount();
  }

  protected TriadOwner getQueueOwner(byte []queueHash)
  {
    return TriadOwner.getHashOwner(queueHash);
  }

  /**
   * xa member routine when a message is sent to this queue
   */
  public void send(String msgId, E payload,
                   int priority, long expires)
  {
  }

  /**
   * Blocking, auto-ack and selector behavior are whatever the file queue's receive provides.
   */
  public E receive(long expireTime, boolean isAutoAck, QueueEntrySelector selector)
  {
    return _fileQueue.receive(expireTime, isAutoAck, selector);
  }

  public QueueEntry<E> receiveEntry(long expireTime, boolean isAutoAck, QueueEntrySelector selector)
  {
    return _fileQueue.receiveEntry(expireTime, isAutoAck, selector);
  }

  /**
   * xa member routine when a message rollback occurs on this queue
   */
  public void rollback(String msgId)
  {
    _fileQueue.rollback(msgId);
  }

  /**
   * xa member routine when a message ack occurs on this queue
   */
  public void acknowledge(String msgId)
  {
    _fileQueue.acknowledge(msgId);
  }

  public boolean hasMessage()
  {
    return _fileQueue.hasMessage();
  }

  /**
   * sends a message to the local file queue
   */
  public void sendLocal(String msgId, Serializable payload,
                        int priority, long expireTime)
  {
    // Local sends carry no publisher id, so the file queue gets null.
    String publisherId = null;

    _fileQueue.send(msgId, payload, priority, expireTime, publisherId);

    _hasMessage = true;

    if (log.isLoggable(Level.FINE))
      log.fine(this + " sent " + payload + " to internal FileQueue");
  }

  public void sendLocalAsBackup(String msgId, Serializable payload,
                                long expireTime)
  {
  }

  /**
   * Performs the same call as receive.
   */
  public E receiveLocal(long expireTime, boolean isAutoAck, QueueEntrySelector selector)
  {
    return _fileQueue.receive(expireTime, isAutoAck, selector);
  }

  public void removeCluster(String id)
  {
  }

  /**
   * The subscription name is ignored; the result is the same as hasMessage().
   */
  public boolean hasMessage(String subscription)
  {
    return hasMessage();
  }

  /**
   * Builds the handle from this server's own pod. Null server slots leave null host entries, and
   * the others become "address:port".
   */
  private Object writeReplace()
  {
    CloudServer []servers = _pod.getServerList();
    int serverLength = _pod.getServerLength();

    String[] hosts = new String[serverLength];

    for (int i = 0; i < serverLength; i++) {
      CloudServer cloudServer = servers[i];

      if (cloudServer == null)
        continue;

      ClusterServer server
	= cloudServer.getData(ClusterServer.class);

      hosts[i] = server.getAddress() + ":" + server.getPort();
    }

    return new ClusterQueueHandle(_name,
                                     _pod.getCluster().getId(),
                                     hosts);
  }

  @PreDestroy
  public void close()
  {
  }
}
