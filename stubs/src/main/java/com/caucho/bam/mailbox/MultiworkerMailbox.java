// Stand-in for the host server's queued mailbox: packets are queued and handled in order by up
// to threadMax workers, each with its own processor, on the thread pool.
package com.caucho.bam.mailbox;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.packet.Packet;
import com.caucho.bam.stream.MessageStream;
import com.caucho.env.actor.AbstractActorProcessor;
import com.caucho.env.actor.ActorProcessor;
import com.caucho.env.thread.ThreadPool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiworkerMailbox implements Mailbox
{
  private static final Logger log
    = Logger.getLogger(MultiworkerMailbox.class.getName());

  private final String _address;
  private final MessageStream _actorStream;
  private final Broker _broker;
  private final int _threadMax;

  private final LinkedList<Packet> _queue = new LinkedList<Packet>();
  private final ArrayList<ActorProcessor<Packet>> _idleProcessors
    = new ArrayList<ActorProcessor<Packet>>();
  private final ArrayList<ActorProcessor<Packet>> _processors
    = new ArrayList<ActorProcessor<Packet>>();

  private int _workerCount;
  private boolean _isClosed;

  public MultiworkerMailbox(String address, MessageStream actorStream,
                            Broker broker, int threadMax)
  {
    _address = address;
    _actorStream = actorStream;
    _broker = broker;
    _threadMax = Math.max(1, threadMax);
  }

  @Override
  public String getAddress()
  {
    return _address;
  }

  public Broker getBroker()
  {
    return _broker;
  }

  public int getThreadMax()
  {
    return _threadMax;
  }

  protected ActorProcessor<Packet> createProcessor()
  {
    return new ActorStreamProcessor();
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    enqueue(new Packet(Packet.Type.MESSAGE, 0, to, from, payload, null));
  }

  @Override
  public void messageError(String to, String from, Serializable payload, BamError error)
  {
    enqueue(new Packet(Packet.Type.MESSAGE_ERROR, 0, to, from, payload, error));
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    enqueue(new Packet(Packet.Type.QUERY, id, to, from, payload, null));
  }

  @Override
  public void queryResult(long id, String to, String from, Serializable payload)
  {
    enqueue(new Packet(Packet.Type.QUERY_RESULT, id, to, from, payload, null));
  }

  @Override
  public void queryError(long id, String to, String from, Serializable payload,
                         BamError error)
  {
    enqueue(new Packet(Packet.Type.QUERY_ERROR, id, to, from, payload, error));
  }

  private void enqueue(Packet packet)
  {
    synchronized (this) {
      if (_isClosed) {
        packet.dispatchError(_broker, _broker, new BamError(this + " is closed"));
        return;
      }

      _queue.add(packet);

      if (_workerCount >= _threadMax || _workerCount >= _queue.size())
        return;

      _workerCount++;
    }

    ThreadPool.getCurrent().schedule(new Worker());
  }

  private synchronized ActorProcessor<Packet> allocateProcessor()
  {
    if (_idleProcessors.size() > 0)
      return _idleProcessors.remove(_idleProcessors.size() - 1);

    ActorProcessor<Packet> processor = createProcessor();
    _processors.add(processor);

    return processor;
  }

  @Override
  public void close()
  {
    ArrayList<ActorProcessor<Packet>> processors;

    synchronized (this) {
      _isClosed = true;
      processors = new ArrayList<ActorProcessor<Packet>>(_processors);
    }

    for (ActorProcessor<Packet> processor : processors) {
      processor.close();
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }

  private class Worker implements Runnable
  {
    @Override
    public void run()
    {
      ActorProcessor<Packet> processor = allocateProcessor();
      Thread thread = Thread.currentThread();
      String oldName = thread.getName();

      try {
        thread.setName(processor.getThreadName());

        while (true) {
          Packet packet;

          synchronized (MultiworkerMailbox.this) {
            packet = _queue.poll();
          }

          if (packet != null) {
            try {
              processor.process(packet);
            } catch (Exception e) {
              log.log(Level.WARNING, e.toString(), e);
            }
            continue;
          }

          try {
            processor.onProcessComplete();
          } catch (Exception e) {
            log.log(Level.WARNING, e.toString(), e);
          }

          synchronized (MultiworkerMailbox.this) {
            if (_queue.isEmpty()) {
              _workerCount--;
              _idleProcessors.add(processor);
              return;
            }
          }
        }
      } finally {
        thread.setName(oldName);
      }
    }
  }

  private class ActorStreamProcessor extends AbstractActorProcessor<Packet>
  {
    @Override
    public void process(Packet packet)
    {
      packet.dispatch(_actorStream, _broker);
    }
  }
}
