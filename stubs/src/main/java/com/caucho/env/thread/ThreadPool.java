// Stand-in for the host server's thread pool: runs each task on a pooled daemon thread under the
// context class loader of the thread that scheduled it.
package com.caucho.env.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPool
{
  private static final ThreadPool _pool = new ThreadPool();

  private final ExecutorService _executor
    = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable task)
        {
          Thread thread = new Thread(task);
          thread.setDaemon(true);
          return thread;
        }
      });

  public static ThreadPool getCurrent()
  {
    return _pool;
  }

  public boolean schedule(final Runnable task)
  {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();

    _executor.execute(new Runnable() {
        public void run()
        {
          Thread thread = Thread.currentThread();
          ClassLoader oldLoader = thread.getContextClassLoader();

          try {
            thread.setContextClassLoader(loader);

            task.run();
          } finally {
            thread.setContextClassLoader(oldLoader);
          }
        }
      });

    return true;
  }
}
