/*
 * Asks a topic's owner to record the sender as a remote consumer of the topic hash.
 * processSubscribeTopic pairs the sender address with isNoLocal. The one-argument constructor,
 * which ClusterTopicImpl uses, leaves noLocal false.
 */
package com.caucho.jms.cluster;

import com.caucho.util.Hex;

import java.io.Serializable;

public class SubscribeTopic implements Serializable
{
  private byte []_topicId;
  private boolean _noLocal;

  public SubscribeTopic(byte []topicId)
  {
    _topicId = topicId;
  }

  public SubscribeTopic(byte []topicId, boolean noLocal)
  {
    _topicId = topicId;
    
    _noLocal = noLocal;
  }

  public byte []getTopicId()
  {
    return _topicId;
  }

  public boolean isNoLocal()
  {
    return _noLocal;
  }

  public void setNoLocal(boolean noLocal)
  {
    _noLocal = noLocal;
  }

  public String toString()
  {
    // Only the first four bytes of the topic hash are shown, under the label queue.
    return (getClass().getSimpleName()
            + "[queue=" + Hex.toHex(_topicId, 0, 4)
            + "]");
  }
}
