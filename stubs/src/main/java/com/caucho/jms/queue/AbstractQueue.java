// Stand-in for the host server's queue: a named queue in memory. Entries wait in priority order
// until their absolute expire time; one received without auto-ack waits for its acknowledge or
// rollback. Receivers block until an absolute time, or leave a callback that the queue calls once.
package com.caucho.jms.queue;

import com.caucho.util.Alarm;
import com.caucho.util.AlarmListener;
import com.caucho.util.CurrentTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class AbstractQueue<E>
{
  private String _name;

  private final LinkedList<QueueEntry<E>> _entries = new LinkedList<QueueEntry<E>>();
  private final HashMap<String,QueueEntry<E>> _leased = new HashMap<String,QueueEntry<E>>();
  private final ArrayList<Listener> _listeners = new ArrayList<Listener>();
  private int _receiverCount;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  protected void init()
  {
  }

  /**
   * The payload is taken as the queue's entry type.
   */
  @SuppressWarnings("unchecked")
  public void send(String msgId, Object payload, int priority, long expireTime,
                   String publisherId)
  {
    QueueEntry<E> entry = new QueueEntry<E>(msgId, 0, priority, expireTime);
    entry.setPayload((E) payload);

    synchronized (this) {
      int i = 0;

      while (i < _entries.size() && _entries.get(i).getPriority() >= priority)
        i++;

      _entries.add(i, entry);
    }

    notifyMessageAvailable();
  }

  public E receive(long expireTime, boolean isAutoAck)
  {
    return receive(expireTime, isAutoAck, null);
  }

  public E receive(long expireTime, boolean isAutoAck, QueueEntrySelector selector)
  {
    QueueEntry<E> entry = receiveEntry(expireTime, isAutoAck, selector);

    return entry != null ? entry.getPayload() : null;
  }

  /**
   * Calls the callback once: with the first entry, or with nulls at expireTime.
   */
  public void receive(long expireTime, boolean isAutoAck, QueueEntrySelector selector,
                      MessageCallback<E> callback)
  {
    QueueEntry<E> entry;

    synchronized (this) {
      entry = take(selector, isAutoAck);

      if (entry == null) {
        Listener listener = new Listener(expireTime, isAutoAck, selector, callback);
        _listeners.add(listener);
        new Alarm(listener).queue(expireTime - CurrentTime.getCurrentTime());
        return;
      }
    }

    callback.messageReceived(entry.getMsgId(), entry.getPayload());
  }

  public QueueEntry<E> receiveEntry(long expireTime, boolean isAutoAck)
  {
    return receiveEntry(expireTime, isAutoAck, null);
  }

  public synchronized QueueEntry<E> receiveEntry(long expireTime, boolean isAutoAck,
                                                 QueueEntrySelector selector)
  {
    _receiverCount++;

    try {
      while (true) {
        QueueEntry<E> entry = take(selector, isAutoAck);
        long now = CurrentTime.getCurrentTimeActual();

        if (entry != null || expireTime <= now)
          return entry;

        wait(expireTime - now);
      }
    } catch (InterruptedException e) {
      return null;
    } finally {
      _receiverCount--;
    }
  }

  public synchronized void acknowledge(String msgId)
  {
    _leased.remove(msgId);
  }

  public void rollback(String msgId)
  {
    synchronized (this) {
      QueueEntry<E> entry = _leased.remove(msgId);

      if (entry == null)
        return;

      _entries.addFirst(entry);
    }

    notifyMessageAvailable();
  }

  public synchronized int getQueueSize()
  {
    return _entries.size();
  }

  public synchronized int getConsumerCount()
  {
    return _receiverCount + _listeners.size();
  }

  public boolean hasMessage()
  {
    return getQueueSize() > 0;
  }

  /**
   * Wakes the blocked receivers and serves the waiting callbacks.
   */
  public void notifyMessageAvailable()
  {
    while (true) {
      Listener listener = null;
      QueueEntry<E> entry = null;

      synchronized (this) {
        notifyAll();

        long now = CurrentTime.getCurrentTime();
        Iterator<Listener> iter = _listeners.iterator();

        while (listener == null && iter.hasNext()) {
          Listener item = iter.next();

          if (item._expireTime <= now
              || (entry = take(item._selector, item._isAutoAck)) != null) {
            iter.remove();
            listener = item;
          }
        }
      }

      if (listener == null)
        return;

      if (entry != null)
        listener._callback.messageReceived(entry.getMsgId(), entry.getPayload());
      else
        listener._callback.messageReceived(null, null);
    }
  }

  public void close()
  {
  }

  /**
   * Removes and returns the first unexpired entry the selector takes; expired ones are dropped.
   */
  private QueueEntry<E> take(QueueEntrySelector selector, boolean isAutoAck)
  {
    long now = CurrentTime.getCurrentTime();
    Iterator<QueueEntry<E>> iter = _entries.iterator();

    while (iter.hasNext()) {
      QueueEntry<E> entry = iter.next();

      if (entry.getExpiresTime() <= now)
        iter.remove();
      else if (selector == null || selector.isMatch(entry)) {
        iter.remove();

        if (! isAutoAck)
          _leased.put(entry.getMsgId(), entry);

        return entry;
      }
    }

    return null;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _name + "]";
  }

  private class Listener implements AlarmListener
  {
    private final long _expireTime;
    private final boolean _isAutoAck;
    private final QueueEntrySelector _selector;
    private final MessageCallback<E> _callback;

    Listener(long expireTime, boolean isAutoAck, QueueEntrySelector selector,
             MessageCallback<E> callback)
    {
      _expireTime = expireTime;
      _isAutoAck = isAutoAck;
      _selector = selector;
      _callback = callback;
    }

    public void handleAlarm(Alarm alarm)
    {
      synchronized (AbstractQueue.this) {
        if (! _listeners.remove(this))
          return;
      }

      _callback.messageReceived(null, null);
    }
  }
}
