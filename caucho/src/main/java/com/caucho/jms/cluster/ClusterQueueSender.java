/*
 * Client for a single queue hash that speaks to the queue's triad owner through a BamTriadSender.
 * Sends and polls go as queries to the first active triad member. Poll replies are turned into
 * MessageCallback.messageReceived calls, with (null, null) standing for both an empty result and
 * an error. Topic messages go one-way to the triad primary, and subscriptions are queried on the
 * topic's own owner.
 */
package com.caucho.jms.cluster;

import com.caucho.bam.BamError;
import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.bam.query.QueryCallback;
import com.caucho.cloud.bam.BamTriadSender;
import com.caucho.cloud.topology.TriadOwner;
import com.caucho.jms.queue.MessageCallback;
import com.caucho.jms.queue.QueueEntrySelector;
import com.caucho.util.CurrentTime;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client meant for one message destination.
 */
public class ClusterQueueSender
{
  private static final Logger log
    = Logger.getLogger(ClusterQueueSender.class.getName());

  private BamTriadSender _bamSender;
  private byte []_queueHash;
  private TriadOwner _triadOwner;

  public ClusterQueueSender(BamTriadSender bamSender,
			    byte []queueHash)
  {
    _bamSender = bamSender;
    _queueHash = queueHash;

    // The owner is computed once from the hash and reused by every call.
    _triadOwner = TriadOwner.getHashOwner(queueHash);
  }

  protected BamTriadSender getBamSender()
  {
    return _bamSender;
  }

  protected String getAddress()
  {
    return getBamSender().getAddress();
  }

  public boolean isPrimarySelf()
  {
    // True when this server is the primary of the queue's triad; callers then use the local file
    // queue.
    return getBamSender().isPrimarySelf(_triadOwner);
  }

  public void send(String msgId, Serializable payload,
                   int priority, long expireTime)
  {
    BamTriadSender sender = getBamSender();

    long now = CurrentTime.getCurrentTime();
    // Converts the absolute expiry to a relative timeout for the remote side; an already-expired
    // time yields a negative value.
    long timeout = expireTime - now;

    SendMessage sendMessage
      = new TriadSendMessage(msgId,
			      _queueHash,
			      payload,
			      priority,
			      timeout);

    // SendCallback overrides nothing from AbstractQueryCallback, so send does not wait for or
    // inspect the reply.
    QueryCallback cb = new SendCallback();

    sender.queryTriadFirstActive(_triadOwner, sendMessage, cb);

    if (log.isLoggable(Level.FINE))
      log.fine(this + " sent " + sendMessage + " from " + _bamSender.getAddress() + " to " + sender);
  }

  public void receive(long expireTime, boolean isAutoAck,
                      QueueEntrySelector selector,
                      MessageCallback<?> messageCallback)
  {
    // Relative timeout for the remote poll, computed before the query is issued.
    long timeout = expireTime - CurrentTime.getCurrentTime();

    PollQuery poll
      = new PollQuery(_queueHash, timeout, isAutoAck, selector);

    BamTriadSender sender = getBamSender();

    PollQueryCallback pollCb = new PollQueryCallback(messageCallback);

    sender.queryTriadFirstActive(_triadOwner, poll, pollCb);
  }

  public void sendTriadTopicMessage(TriadTopicMessage triadTopicMessage) {
    // Topic messages go only to the primary, as a one-way message rather than a query.
    getBamSender().messageTriadPrimary(_triadOwner, triadTopicMessage);
  }

  public void sendSubscribeTopicMessage(SubscribeTopic subscribeMessage,
                                        TriadOwner topicOwner)
  {
    // Subscriptions are routed by the topic's owner, not by this queue's hash.
    getBamSender().queryTriadFirstActive(topicOwner, subscribeMessage, new SubscribeCallback());
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName()
            + "["
            + _bamSender.getPod()
            + "]");
  }

  static class PollQueryCallback extends AbstractQueryCallback
  {
    private MessageCallback _messageCallback;

    /**
     * Rejects a null callback up front, because every reply path calls it.
     */
    PollQueryCallback(MessageCallback messageCallback)
    {
      _messageCallback = messageCallback;
      
      if (messageCallback == null)
    	  throw new NullPointerException();
    }

    @Override
    public void onQueryResult(String to, String from,
                              Serializable payload)
    {
      PollResult poll = (PollResult) payload;

      // An empty poll arrives as a null result and is reported as (null, null). FutureCallback
      // then returns null, and ListenCallback simply polls again.
      if (poll != null) {
        _messageCallback.messageReceived(poll.getMessageId(), poll.getPayload());
      }
      else {
        _messageCallback.messageReceived(null, null);
      }
    }

    @Override
    public void onQueryError(String to, String from,
                             Serializable payload,
                             BamError error)
    {
      // Errors are logged and reported like an empty poll, so a blocked waiter still wakes.
      log.warning(this + " onQueryError " + error);

      _messageCallback.messageReceived(null, null);
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "[]";
    }
  }

  class SendCallback extends AbstractQueryCallback
  {
  }

  class SubscribeCallback extends AbstractQueryCallback
  {

  }
}
