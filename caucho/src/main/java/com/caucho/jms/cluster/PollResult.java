/*
 * Reply to a poll, where both fields null means nothing was received. The immediate path in
 * pollQuery leaves the message id null even when there is a payload, while the deferred listener
 * fills both fields.
 */
package com.caucho.jms.cluster;

import java.io.Serializable;

public class PollResult implements Serializable
{
  private String _messageId;
  private Serializable _payload;

  protected PollResult()
  {
  }

  public PollResult(String messageId, Serializable payload)
  {
    _messageId = messageId;

    _payload = payload;
  }

  public String getMessageId()
  {
    return _messageId;
  }

  public Serializable getPayload()
  {
    return _payload;
  }

  public String toString()
  {
    return (getClass().getSimpleName()
            + "[id=" + _messageId
            + "," + _payload
            + "]");
  }
}
