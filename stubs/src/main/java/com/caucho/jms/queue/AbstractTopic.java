// Stand-in for the host server's topic: a destination that gives each subscriber a queue of its own.
package com.caucho.jms.queue;

public abstract class AbstractTopic<E> extends AbstractQueue<E>
{
  public abstract AbstractQueue<E> createSubscriber(String publisher, String name,
                                                    boolean noLocal);

  public abstract void closeSubscriber(AbstractQueue<E> subscriber);

  public abstract void removeCluster(String id);
}
