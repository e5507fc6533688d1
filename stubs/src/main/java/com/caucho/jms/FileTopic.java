// Stand-in for the host server's file topic: hands each message to every open subscriber queue;
// the queues are kept in memory, so the path is not used.
package com.caucho.jms;

import com.caucho.jms.queue.AbstractQueue;
import com.caucho.vfs.Path;

import java.util.ArrayList;

public class FileTopic<E>
{
  private final ArrayList<Subscription> _subscriptions = new ArrayList<Subscription>();

  private String _name;

  public void setName(String name)
  {
    _name = name;
  }

  public void setPath(Path path)
  {
  }

  public void init()
  {
  }

  /**
   * A noLocal subscriber gets no message of its own publisher.
   */
  public void send(String msgId, E payload, int priority, long expireTime, String publisherId)
  {
    for (Subscription sub : getSubscriptions()) {
      if (! sub._noLocal || publisherId == null || ! publisherId.equals(sub._publisher))
        sub._queue.send(msgId, payload, priority, expireTime, publisherId);
    }
  }

  public void acknowledge(String msgId)
  {
    for (Subscription sub : getSubscriptions()) {
      sub._queue.acknowledge(msgId);
    }
  }

  public void rollback(String msgId)
  {
    for (Subscription sub : getSubscriptions()) {
      sub._queue.rollback(msgId);
    }
  }

  public AbstractQueue<E> createSubscriber(String publisher, String name, boolean noLocal)
  {
    Subscription sub = new Subscription(new MemoryQueue<E>(_name + ":" + name),
                                        publisher, noLocal);

    synchronized (_subscriptions) {
      _subscriptions.add(sub);
    }

    return sub._queue;
  }

  public void closeSubscriber(AbstractQueue<E> subscriber)
  {
    synchronized (_subscriptions) {
      for (int i = _subscriptions.size() - 1; i >= 0; i--) {
        if (_subscriptions.get(i)._queue == subscriber)
          _subscriptions.remove(i);
      }
    }
  }

  private ArrayList<Subscription> getSubscriptions()
  {
    synchronized (_subscriptions) {
      return new ArrayList<Subscription>(_subscriptions);
    }
  }

  private class Subscription
  {
    private final AbstractQueue<E> _queue;
    private final String _publisher;
    private final boolean _noLocal;

    Subscription(AbstractQueue<E> queue, String publisher, boolean noLocal)
    {
      _queue = queue;
      _publisher = publisher;
      _noLocal = noLocal;
    }
  }
}
