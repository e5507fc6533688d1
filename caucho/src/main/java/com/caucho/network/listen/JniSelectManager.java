/*
 * Keeps idle keepalive TCP connections waiting in a native select handle, indexed by file
 * descriptor, and hands each one back to its connection when the descriptor becomes readable,
 * hangs up, or idles too long. create() builds one shared instance after a license check and
 * start(). start() creates the native handle and launches a daemon thread running run().
 * keepalive() stores a connection in the fd-indexed table and registers its fd natively, while the
 * select thread wakes ready connections and periodically sweeps out expired ones. Slots are
 * claimed and released with atomic swaps, so only the path that clears a slot counts down
 * _connectionCount and ends the meter, and _activeCount keeps destroy() from freeing the native
 * handle while an add or remove call is in flight.
 */
package com.caucho.network.listen;

import com.caucho.bootjni.JniProcess;
import com.caucho.config.ConfigException;
import com.caucho.env.meter.ActiveMeter;
import com.caucho.env.meter.MeterService;
import com.caucho.env.shutdown.ExitCode;
import com.caucho.env.shutdown.ShutdownSystem;
import com.caucho.license.LicenseCheck;
import com.caucho.lifecycle.Lifecycle;
import com.caucho.util.CurrentTime;
import com.caucho.util.JniTroubleshoot;
import com.caucho.vfs.JniSocketImpl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SelectManager controls regular and keepalive connections.
 */
public class JniSelectManager extends AbstractSelectManager
  implements Runnable
{
  private static final Logger log
    = Logger.getLogger(JniSelectManager.class.getName());
  
  /**
   * Event flags in the high word of each select result; the low bits carry the file descriptor, as
   * unpacked in wakeConnection.
   */
  private static long FLAG_HUP = 0x1L << 32;
  private static long FLAG_READ = 0x2L << 32;
  
  /**
   * Records whether the native library loaded; isEnabled and getInitMessage report from it.
   */
  private static final JniTroubleshoot _jniTroubleshoot;
  
  /**
   * The shared instance, published by create() once started; destroy() clears it only if it still
   * refers to that instance.
   */
  private static final AtomicReference<JniSelectManager> _jniSelectManager
    = new AtomicReference<JniSelectManager>();
  
  private static final ActiveMeter _keepaliveAsyncMeter
    = MeterService.createActiveMeter("Resin|Port|Keepalive Async");
  
  /**
   * Suffix for select thread names, advanced on each start().
   */
  private static int _gId;
  
  /**
   * Upper bound in ms on how long an idle connection may wait when the table is crowded; runImpl
   * halves a working copy under load and grows it back by 100 ms per sweep.
   */
  private long _maxSelectTime = 60000L;
    
  /**
   * Cap on connections waiting at once, checked by keepalive(); sized in the constructor from the
   * process descriptor limit.
   */
  private int _selectMax;
  /**
   * Period in ms between timeout sweeps; it also shortens the select wait when below 5 s.
   */
  private long _checkInterval = 15000L;
    
  private Thread _thread;
    
  /**
   * Reused output buffer for selectNative, touched only by the select thread.
   */
  private final long []_fdResults = new long[256];
    
  /**
   * Slot i holds the connection waiting on descriptor i, or null.
   */
  private final AtomicReferenceArray<TcpSocketLink> _connections;
  /**
   * Highest slot index that may be occupied, so sweeps start there; reset to -1 at each sweep and
   * rebuilt from the survivors.
   */
  private final AtomicInteger _maxConnection = new AtomicInteger();
    
  private final AtomicInteger _connectionCount = new AtomicInteger();
  /**
   * Count of native add/remove calls in flight; destroy() defers freeing the handle while it is
   * nonzero.
   */
  private final AtomicInteger _activeCount = new AtomicInteger();

  /**
   * Native select handle; 0 means none was created or it was already freed.
   */
  private long _handle;
  
  private final Lifecycle _lifecycle = new Lifecycle();

  static {
    // A load failure is kept in the troubleshoot object instead of being thrown, so the class
    // still loads and isEnabled reports false.
    JniTroubleshoot jniTroubleshoot = null;
    
    try {
      System.loadLibrary("resin");
        
      jniTroubleshoot = new JniTroubleshoot(JniSelectManager.class, "resin");
    } catch (Throwable e) {
      jniTroubleshoot
        = new JniTroubleshoot(JniSelectManager.class, "resin", e);
    }
    
    _jniTroubleshoot = jniTroubleshoot;
  }
  
  private JniSelectManager()
  {
    int fdMax = 0;

    try {
      fdMax = JniProcess.getFdMax();
    } catch (Exception e) {
      log.log(Level.FINE, e.toString(), e);
    }

    // Leaves 256 descriptors for other uses, e.g. a limit of 1024 gives 768 select slots; a
    // positive limit of 256 or less still gets 512, and an unknown limit gets 8192.
    if (fdMax > 256)
      _selectMax = fdMax - 256;
    else if (fdMax > 0)
      _selectMax = 512;
    else
      _selectMax = 8 * 1024;

    // An unknown (zero) or negative limit sizes the table for 65536 descriptors.
    if (fdMax <= 0)
      fdMax = 65536;

    // The table is sized by descriptor number, not by _selectMax, because slots are indexed by fd.
    _connections = new AtomicReferenceArray<TcpSocketLink>(fdMax);
  }

  /**
   * Returns the shared instance, building and starting it on the first call; any failure during
   * the license check or startup is logged and yields null.
   */
  public static JniSelectManager create()
  {
    try {
      if (_jniSelectManager.get() == null) {
        Class<?> cl = Class.forName("com.caucho.license.LicenseCheckImpl");

        LicenseCheck license;
        license = (LicenseCheck) cl.newInstance();

        license.requireProfessional(1);

        if (isEnabled()) {
          JniSelectManager selectManager = new JniSelectManager();

          // Published only after start() succeeds, so callers never receive an instance without a
          // native handle.
          if (selectManager.start())
            _jniSelectManager.set(selectManager);
        }
      }
        
      return _jniSelectManager.get();
    } catch (ConfigException e) {
      log.finer(e.toString());
    } catch (Throwable e) {
      log.log(Level.FINER, e.toString(), e);
    }
      
    return null;
  }

  public static boolean isEnabled()
  {
    // Requires both native socket support and the library load done by this class.
    return JniSocketImpl.isEnabled() && _jniTroubleshoot.isEnabled();
  }

  public static String getInitMessage()
  {
    // Returns the load failure message, or null when the library loaded.
    if (! _jniTroubleshoot.isEnabled())
      return _jniTroubleshoot.getMessage();
    else
      return null;
  }

  /**
   * Returns the number of free keep alive connections.
   */
  public int getFreeKeepalive()
  {
    // Goes negative if setSelectMax lowers the cap below the current count.
    return _selectMax - _connectionCount.get();
  }

  /**
   * Returns the number of connections waiting in the select.
   */
  @Override
  public int getSelectCount()
  {
    return _connectionCount.get();
  }

  /**
   * Sets the number of keepalive elements.
   */
  public void setSelectMax(int max)
  {
    _selectMax = max;
  }

  /**
   * Returns the maximum number of socketKeys.
   */
  @Override
  public int getSelectMax()
  {
    return _selectMax;
  }

  public void setSelectTimeout(long timeout)
  {
    _maxSelectTime = timeout;
  }

  public long getCheckInterval()
  {
    return _checkInterval;
  }

  public void setCheckInterval(long checkInterval)
  {
    _checkInterval = checkInterval;
  }
  
  /**
   * Returns true if active.
   */
  public boolean isActive()
  {
    return _lifecycle.isActive();
  }

  /**
   * Start the select-manager
   */
  public boolean start()
  {
    // Returns false when the lifecycle refuses the move to starting, e.g. on a repeated call.
    if (! _lifecycle.toStarting()) {
      return false;
    }
    
    _handle = createNative();

    // A zero handle means the native layer offers no select here; the lifecycle is destroyed so
    // this instance is not reused.
    if (_handle == 0) {
      _lifecycle.toDestroy();

      log.finer(this + " is not available on this system.");
      return false;
    }

    String name = "resin-select-manager-" + (_gId++);

    _thread = new Thread(this, name);
    _thread.setDaemon(true);
    _thread.start();

    // Waits up to 2 s for run() to make the lifecycle active; start still returns true if that
    // wait runs out.
    _lifecycle.waitForActive(2000);

    if (log.isLoggable(Level.FINER)) { log.finer(this + " active"); }

    log.fine("Non-blocking keepalive enabled with max sockets = "
  		     + _selectMax);

    return true;
  }
  
  /**
   * Adds a read-only select, waiting for the key to be readable.
   */
  public boolean keepalive(TcpSocketLink tcpConn)
  {
    // Returns true only when addNative echoes the fd back; on every other path the slot and the
    // count are left as they were before the call.
    try {
      if (! _lifecycle.isActive()) {
        log.warning(this + " select disabled");
        
        return false;
      }
      else if (_selectMax <= _connectionCount.get()) {
        log.warning(this + " keepalive overflow "
        		              + _connectionCount + " max=" + _selectMax);
      
        return false;
      }
      
      JniSocketImpl socket = tcpConn.getSocket();
      
      if (socket == null) {
        log.warning(this + " socket empty for " + tcpConn);
        
        return false;
      }
    
      final int nativeFd = socket.getNativeFd();
      
      if (nativeFd < 0) {
        log.warning(this + " attempted keepalive with closed file descriptor"
                    + " fd=" + nativeFd
                    + "\n " + socket + "\n " + tcpConn);
      
        return false;
      }
      
      // Descriptors at or beyond the table length have no slot and are refused.
      if (_connections.length() <= nativeFd) {
        log.warning(this + " select overflow for file descriptor"
                     + " fd=" + nativeFd
                     + " " + tcpConn);
              
        return false;
      }
      
      // Checked again just before claiming the slot, since stop() may have run during the checks
      // above.
      if (! _lifecycle.isActive()) {
        return false;
      }
      
      // Raised before the slot is filled so a concurrent sweep starts at or above this slot.
      setMaxConnection(nativeFd);
      
      TcpSocketLink oldConn = _connections.getAndSet(nativeFd, tcpConn);

      // there should not be an old value, since fd is in use
      if (oldConn != null) {
        _connections.set(nativeFd, null);
        _connectionCount.decrementAndGet();
        
        _keepaliveAsyncMeter.end();
        
        log.warning(this + " fd=" + nativeFd
                     + " isAlreadyWaiting:" + oldConn
                     + " ? " + tcpConn);

        if (oldConn != tcpConn)
          oldConn.requestDestroy();

        return false;
      }

      _connectionCount.incrementAndGet();
      // Marks a native call in flight so a concurrent destroy() leaves the handle alone until it
      // returns.
      _activeCount.incrementAndGet();
    
      int result = addNative(_handle, nativeFd);

      // If destroy() ran meanwhile, the last in-flight caller frees the handle itself and the add
      // is treated as failed.
      if (_activeCount.decrementAndGet() == 0 && _lifecycle.isDestroyed()) {
          destroy();
          // we've just destroyed the select manager, so can't do much
          result = 0;
      }
    
      if (result == nativeFd) {
        if (log.isLoggable(Level.FINER)) {
          log.finer(tcpConn + " add keepalive"
                     + " (select fd=" + nativeFd
                     + ",timeout=" + (tcpConn.getIdleExpireTime() 
                                      - CurrentTime.getCurrentTimeActual()) + "ms)");
        }

        _keepaliveAsyncMeter.start();
      
        return true;
      }
      else {
        log.warning(this + " add-native failed " + nativeFd + " -> " + result + " for " + tcpConn);

        _connectionCount.decrementAndGet();
       
        // compareAndSet leaves the slot alone if another thread already cleared or replaced it.
        _connections.compareAndSet(nativeFd, tcpConn, null);
      
        return false;
      }
    } catch (Exception e) {
      // Any exception here moves the lifecycle to error.
      _lifecycle.toError();
      log.log(Level.WARNING, e.toString(), e);
      
      return false;
    }
  }
  
  public void closeKeepalive(TcpSocketLink conn)
  {
    // Withdraws conn from the select without notifying it; a connection not in the table is
    // ignored.
    removeConnection(conn);
  }

  /**
   * Implement the Runnable interface, running the select thread.
   */
  public void run()
  {
    // Only one thread can move the lifecycle to active; any other caller returns at once.
    if (! _lifecycle.toActive()) {
      if (log.isLoggable(Level.FINE)) { 
        log.fine(this + " cannot start because an instance is active");
      }
      
      return;
    }
    
    runImpl();
  }
  
  private void runImpl()
  {
    log.finer(this + " active");

    int interruptCount = 0;
    int exceptionCount = 0;
    
    // Native setup runs on the select thread itself, before waiting callers are notified.
    initNative(_handle);

    synchronized (_thread) {
      _thread.notify();
    }

    long lastCheckTime = 0;
    // Working copy of the throttle limit, adjusted at each sweep.
    long maxSelectTime = _maxSelectTime;
    
    long []fdResults = _fdResults;

    while (_lifecycle.isActive()) {
      try {
        long checkInterval = getCheckInterval();
        // Select waits at most 5 s, or the check interval if that is shorter and positive, so
        // sweeps are not delayed past their interval.
        long selectWaitTime = 5 * 1000L;
      
        if (checkInterval < selectWaitTime && checkInterval > 0)
          selectWaitTime = checkInterval;

        int select = selectNative(_handle, selectWaitTime, fdResults);

        for (int i = 0; i < select; i++) {
          // Each result clears its slot and either resumes or times out that connection.
          wakeConnection(fdResults[i]);
        }
        
        long now = CurrentTime.getCurrentTimeActual();
  
        // A clock that moved backwards forces an immediate sweep.
        if (now < lastCheckTime) {
          lastCheckTime = 0;
        }
      
        if (lastCheckTime + checkInterval < now) {
          lastCheckTime = now;

          boolean isFull = false;
          
          // Over three quarters full counts as crowded: with _selectMax 1000, more than 750
          // waiting halves the limit, e.g. from 60000 to 30000 ms; otherwise the limit recovers by
          // 100 ms per sweep up to _maxSelectTime.
          if (3 * _selectMax < _connectionCount.get() * 4) {
            maxSelectTime /= 2;
          
            if (maxSelectTime <= 0)
              maxSelectTime = 1000L;
          
            isFull = true;
          }
          else if (maxSelectTime < _maxSelectTime) {
            maxSelectTime += 100;
          
            if (_maxSelectTime < maxSelectTime)
              maxSelectTime = _maxSelectTime;
          }

          // keepalive() may raise the mark concurrently while the sweep rebuilds it.
          int maxConnection = _maxConnection.getAndSet(-1);
          
          for (int i = maxConnection; i >= 0; i--) {
            boolean isFree = false;

            TcpSocketLink conn = _connections.get(i);
          
            if (conn == null) {
            }
            else if (isFull
                && conn.getIdleStartTime() + maxSelectTime < now) {
              if (log.isLoggable(Level.FINER)) {
                log.finer(this + " connection throttle timeout"
                          + " time=" + (now - conn.getIdleStartTime())
                          + " conn=" + conn);
              }

              // compareAndSet ensures a wake or close that already took the slot is not counted
              // twice.
              if (_connections.compareAndSet(i, conn, null)) {
                isFree = true;
                _connectionCount.decrementAndGet();
                _keepaliveAsyncMeter.end();
              }
            }
            else if (! isFull && conn.getIdleExpireTime() < now) {
              if (log.isLoggable(Level.FINER)) {
                log.finer(this + " connection keepalive timeout"
                  		     + " time=" + (now - conn.getIdleStartTime())
                  		     + " conn=" + conn);
              }

              if (_connections.compareAndSet(i, conn, null)) {
                isFree = true;
                _connectionCount.decrementAndGet();
                _keepaliveAsyncMeter.end();
              }
            }
          
            if (conn != null && ! isFree) {
              setMaxConnection(i);
            }
          
            // The fd leaves the native select before the connection is told of its timeout.
            if (isFree) {
              remove(conn);

              conn.requestTimeoutKeepalive();
            }
          }
        }
      
        interruptCount = 0;
        exceptionCount = 0;
      } catch (InterruptedIOException e) {
        log.log(Level.FINER, e.toString(), e);
        
        // Clears the interrupt flag so the next select is not cut short again; more than 100
        // consecutive interrupts close the manager, and any clean pass resets the count.
        Thread.interrupted();

        if (interruptCount++ > 100) {
          log.fine("closing because too many interrupts");
        
          log.log(Level.FINE, e.toString(), e);

          this.close();

          break;
        }
      } catch (Throwable e) {
        log.log(Level.FINER, e.toString(), e);

        // More than 100 consecutive failures shut the server down with a network exit code.
        if (exceptionCount++ > 100) {
          String msg = "closing because too many JniSelectManager exceptions\n  " + e;
        
          log.log(Level.SEVERE, e.toString(), e);
        
          ShutdownSystem.shutdownActive(ExitCode.NETWORK, msg);

          break;
        }
      }
    }

    _thread = null;
    
    // Reached whenever the loop ends; stop() destroys waiting connections and releases the handle.
    stop();

    log.finer(this + " stopped");
  }

  /**
   * Handles a keepalive complete or timeout.
   *
   * @param select the native select result: fd plus event flags
   */
  private void wakeConnection(long select)
  {
    // The mask keeps the fd bits and drops the flags above bit 32.
    int fd = (int) (select & 0x7ffffffL);
    
    boolean isHup = (select & FLAG_HUP) != 0;
    boolean isRead = (select & FLAG_READ) != 0;
    
    // getAndSet claims the slot, so a connection already taken by a sweep or close is not handled
    // twice.
    final TcpSocketLink conn = _connections.getAndSet(fd, null);
    
    if (conn != null) {
      _connectionCount.decrementAndGet();
      
      _keepaliveAsyncMeter.end();
         
      long now = CurrentTime.getCurrentTimeActual();
      
      // A hangup or an expired idle time turns readiness into a timeout instead of a wake.
      if (! isHup
          && conn.getIdleExpireTime() >= now) {
        if (log.isLoggable(Level.FINER)) {
          log.finer(conn + " wake keepalive"
		                + " (select fd=" + fd
		                + ", " + (now - conn.getIdleExpireTime()) + "ms)");
        }

        conn.requestWakeKeepalive();
      }
      else {
        if (log.isLoggable(Level.FINER)) {
          log.finer(conn + " timeout keepalive"
         		        + " (select fd=" + fd
         		        + ", " + (now - conn.getIdleExpireTime()) + "ms)");
        }

        conn.requestTimeoutKeepalive();
      }
    }
  }

  /**
   * Called to wake select and close any connections with the key.
   */
  public void onPortClose(TcpPort port)
  {
    wakeConnections(port);
  }

  /**
   * Closes the select manager
   */
  public boolean stop()
  {
    // Returns false when the lifecycle refuses the move to stopping, e.g. on a repeated call.
    if (! _lifecycle.toStopping())
      return false;
    
    if (log.isLoggable(Level.FINEST))
      log.finest(this + " stopping");

    // Waiting connections are destroyed before the native handle is released.
    closeConnections();

    destroy();

    return true;
  }

  /**
   * Removes and times out the waiting connections of the given port.
   */
  private void wakeConnections(TcpPort port)
  {
    // Scans the whole table, not only up to _maxConnection.
    for (int i = 0; i < _connections.length(); i++) {
      TcpSocketLink tcpConn = _connections.get(i);
    
      if (tcpConn != null && tcpConn.getPort() == port
          && _connections.compareAndSet(i, tcpConn, null)) {
        _connectionCount.decrementAndGet();
        _keepaliveAsyncMeter.end();
        remove(tcpConn);
      
        try {
          tcpConn.requestTimeoutKeepalive();
        } catch (Throwable e) {
          log.log(Level.WARNING, e.toString(), e);
        }
      }
    }
  }

  /**
   * Removes and destroys all waiting connections.
   */
  private void closeConnections()
  {

    for (int i = 0; i < _connections.length(); i++) {
      TcpSocketLink tcpConn = _connections.getAndSet(i, null);
    
      if (tcpConn != null) {
        remove(tcpConn);
        
        try {
          tcpConn.requestDestroy();
        } catch (Throwable e) {
          log.log(Level.WARNING, e.toString(), e);
        }
      }
    }
  }

  /**
   * Close a keepalive.
   */
  private boolean removeConnection(TcpSocketLink tcpConn)
  {
    // Linear search, since only the connection is known and not its fd; the first slot holding it
    // is cleared.
    final int size = _connections.length();
    
    for (int i = 0; i < size; i++) {
      if (_connections.compareAndSet(i, tcpConn, null)) {
        _connectionCount.decrementAndGet();
        _keepaliveAsyncMeter.end();
        remove(tcpConn);
		
        return true;
      }
    }

    return false;
  }
  
  private void remove(TcpSocketLink conn)
  {
    if (conn == null)
      return;

    JniSocketImpl socket = conn.getSocket();
    final int nativeFd = socket.getNativeFd();
    
    if (_lifecycle.isDestroyed())
      return;
            
    // Guards removeNative against destroy() freeing the handle mid-call; the last caller after a
    // destroy frees it.
    _activeCount.incrementAndGet();

    // Only positive descriptors are deregistered natively.
    if (nativeFd > 0) {
      try {
        removeNative(_handle, nativeFd);
      } catch (Throwable e) {
        log.log(Level.WARNING, e.toString(), e);
        
        _lifecycle.toError();
      }
    }
      
    if (_activeCount.decrementAndGet() == 0 && _lifecycle.isDestroyed()) {
      destroy();
    }
  }
  
  /**
   * Raises _maxConnection to newMax if higher, retrying when another thread changed it in between;
   * never lowers it.
   */
  private void setMaxConnection(int newMax)
  {
    int oldMax;
    
    do {
      oldMax = _maxConnection.get();
    }
    while (oldMax < newMax && ! _maxConnection.compareAndSet(oldMax, newMax));
  }

  private void destroy()
  {
    // The lifecycle becomes destroyed first, so in-flight add/remove callers see isDestroyed and
    // the last of them calls back in here; the handle is swapped to 0 under the lock, so close and
    // free run once.
    _jniSelectManager.compareAndSet(this, null);
    
    _lifecycle.toDestroy();
    
    long handle = 0;

    synchronized (this) {
      if (_activeCount.get() > 0)
        return;
        
      handle = _handle;
      _handle = 0;
    }
      
    if (handle == 0)
      return;
      
    closeNative(handle);
    freeNative(handle);
  }

  @Override
  protected void finalize()
  {
    close();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[max=" + _selectMax + "]";
  }

  /**
   * Native select operations on the handle from createNative; selectNative fills results with
   * fd-plus-flag words and returns how many it filled.
   */
  public native long createNative();
  public native void initNative(long handle);
  public native int addNative(long handle, int nativeFd)
    throws IOException;
  public native int removeNative(long handle, int nativeFd)
    throws IOException;
  public native int selectNative(long handle,
                                 long selectWaitTime,
                                 long []results)
    throws IOException;
  public native int closeNative(long handle);
  public native int freeNative(long handle);
}
