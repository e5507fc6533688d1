// Stand-in for the host server's actor queue builder: a bounded queue served by its processors on
// pooled threads, one at a time or, for a multiworker queue, each processor on its own thread.
package com.caucho.env.actor;

import com.caucho.env.thread.ThreadPool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActorQueueBuilder<T>
{
  private static final Logger log = Logger.getLogger(ActorQueueBuilder.class.getName());

  private ActorProcessor<? super T> []_processors;
  private int _capacity = 256;
  private boolean _isMultiworker;

  public ActorQueueBuilder<T> processors(ActorProcessor<? super T> ...processors)
  {
    _processors = processors;

    return this;
  }

  public ActorQueueBuilder<T> capacity(int capacity)
  {
    _capacity = capacity;

    return this;
  }

  public ActorQueueBuilder<T> initial(int initial)
  {
    return this;
  }

  public ActorQueueBuilder<T> multiworker(boolean isMultiworker)
  {
    _isMultiworker = isMultiworker;

    return this;
  }

  public ActorQueueBuilder<T> multiworkerOffset(int offset)
  {
    return this;
  }

  public ActorQueueApi<T> build()
  {
    return new ActorQueue<T>(_processors, _capacity, _isMultiworker ? _processors.length : 1);
  }

  private static class ActorQueue<T> implements ActorQueueApi<T>
  {
    private final ArrayDeque<T> _queue = new ArrayDeque<T>();
    private final ArrayList<ActorProcessor<? super T>> _idle;
    private final int _capacity;

    ActorQueue(ActorProcessor<? super T> []processors, int capacity, int workerMax)
    {
      _idle = new ArrayList<ActorProcessor<? super T>>(Arrays.asList(processors).subList(0, workerMax));
      _capacity = capacity;
    }

    @Override
    public boolean offer(T item)
    {
      return offer(item, true);
    }

    @Override
    public boolean offer(T item, boolean isWait)
    {
      ActorProcessor<? super T> processor = null;

      synchronized (this) {
        try {
          while (isWait && _queue.size() >= _capacity) {
            wait();
          }
        } catch (InterruptedException e) {
          return false;
        }

        if (_queue.size() >= _capacity)
          return false;

        _queue.add(item);

        if (_idle.size() > 0)
          processor = _idle.remove(_idle.size() - 1);
      }

      if (processor != null)
        ThreadPool.getCurrent().schedule(new Worker(processor));

      return true;
    }

    private class Worker implements Runnable
    {
      private final ActorProcessor<? super T> _processor;

      Worker(ActorProcessor<? super T> processor)
      {
        _processor = processor;
      }

      @Override
      public void run()
      {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();

        try {
          thread.setName(_processor.getThreadName());

          _processor.onProcessStart();

          while (true) {
            T item;

            synchronized (ActorQueue.this) {
              item = _queue.poll();
              ActorQueue.this.notifyAll();
            }

            if (item != null) {
              process(item);
              continue;
            }

            _processor.onProcessComplete();

            synchronized (ActorQueue.this) {
              if (_queue.isEmpty()) {
                _idle.add(_processor);
                return;
              }
            }
          }
        } catch (Exception e) {
          log.log(Level.WARNING, e.toString(), e);

          synchronized (ActorQueue.this) {
            _idle.add(_processor);
          }
        } finally {
          thread.setName(oldName);
        }
      }

      private void process(T item)
      {
        try {
          _processor.process(item);
        } catch (Exception e) {
          log.log(Level.WARNING, e.toString(), e);
        }
      }
    }
  }
}
