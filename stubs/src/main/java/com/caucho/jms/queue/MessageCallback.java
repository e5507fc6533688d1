// Stand-in for the host server's queue listener: told of each message the queue hands it.
package com.caucho.jms.queue;

public interface MessageCallback<E>
{
  public void messageReceived(String msgId, E payload);
}
