// Stand-in for the host server's alarm: calls its listener once after the queued delay, on a timer
// thread, under the context class loader of the thread that queued it.
package com.caucho.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Alarm
{
  private static final Logger log = Logger.getLogger(Alarm.class.getName());

  private static final ScheduledExecutorService _timer
    = Executors.newScheduledThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable task)
        {
          Thread thread = new Thread(task, "alarm");
          thread.setDaemon(true);
          return thread;
        }
      });

  private final AlarmListener _listener;

  private ScheduledFuture<?> _future;

  public Alarm(AlarmListener listener)
  {
    _listener = listener;
  }

  /**
   * Wakes the listener after the delay in milliseconds, in place of an earlier queued wake.
   */
  public synchronized void queue(long delay)
  {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();

    if (_future != null)
      _future.cancel(false);

    _future = _timer.schedule(new Runnable() {
        public void run()
        {
          Thread thread = Thread.currentThread();
          ClassLoader oldLoader = thread.getContextClassLoader();

          try {
            thread.setContextClassLoader(loader);

            _listener.handleAlarm(Alarm.this);
          } catch (RuntimeException e) {
            log.log(Level.WARNING, e.toString(), e);
          } finally {
            thread.setContextClassLoader(oldLoader);
          }
        }
      }, delay, TimeUnit.MILLISECONDS);
  }
}
