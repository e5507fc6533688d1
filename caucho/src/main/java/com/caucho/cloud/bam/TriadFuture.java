/*
 * Single-use result holder: one thread blocks in get(timeout) while another completes it with
 * finish or finishError. Completion stores the result in an AtomicReference and unparks the
 * waiting thread. A null result is stored as a sentinel, because null in the reference means still
 * pending.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.TimeoutException;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

final class TriadFuture
{
  private static final L10N L = new L10N(TriadFuture.class);
  
  /**
   * Sentinel standing in for a null result, so that a finished future is never null in _result.
   */
  private static final Object NULL = new Object();
  
  private final String _from;
  private final String _to;
  private final Object _query;
  
  private final AtomicReference<Object> _result
    = new AtomicReference<Object>();
    
  private RuntimeException _exn;
  
  private Thread _parkThread;
  
  TriadFuture(String from, String to, Object query)
  {
    _from = from;
    _to = to;
    _query = query;
  }
  
  Object get(long timeout)
  {
    Thread thread = Thread.currentThread();
    
    Object result = null;
    
    try {
      _parkThread = thread;
      
      long expireTime = CurrentTime.getCurrentTimeActual() + timeout;
      
      // Re-checks after every wake because parkUntil can return early. Once the deadline passes
      // with no result, a TimeoutException is thrown.
      while ((result = _result.get()) == null) {
        long now = CurrentTime.getCurrentTimeActual();
        
        if (expireTime < now) {
          throw new TimeoutException(L.l("{0} query timeout: {1}\n  to: {2}\n  query: {3}",
                                         this, timeout, _to, _query));
        }
        
        LockSupport.parkUntil(expireTime);
      }
    } finally {
      _parkThread = null;
    }
    
    if (_exn != null)
      throw _exn;
    
    if (result == NULL)
      return null;
    else
      return result;
  }
  
  void finish(Object result)
  {
    if (result == null)
      _result.set(NULL);
    else
      _result.set(result);
      
    Thread thread = _parkThread;
      
    if (thread != null)
      LockSupport.unpark(thread);
  }
  
  /**
   * _exn is written before finish publishes the sentinel, so a waiter that sees the result also
   * sees the exception.
   */
  void finishError(RuntimeException exn)
  {
    _exn = exn;
    
    finish(null);
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _from + "]";
  }

}
