// Stand-in for the host server's reply future: a caller waits for the reply of a proxy call.
package com.caucho.bam.proxy;

import com.caucho.bam.BamError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReplyFutureCallback<T> implements ReplyCallback<T>
{
  private final CountDownLatch _latch = new CountDownLatch(1);

  private volatile T _value;
  private volatile BamError _error;

  @Override
  public void onReply(T value)
  {
    _value = value;
    _latch.countDown();
  }

  @Override
  public void onError(BamError error)
  {
    _error = error;
    _latch.countDown();
  }

  /**
   * The reply, or null when none came within the timeout; an error is thrown as its exception.
   */
  public T get(long timeout)
  {
    try {
      if (! _latch.await(timeout, TimeUnit.MILLISECONDS))
        return null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }

    if (_error != null)
      throw _error.createException();

    return _value;
  }
}
