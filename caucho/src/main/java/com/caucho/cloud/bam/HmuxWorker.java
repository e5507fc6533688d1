/*
 * Worker that writes queued packets to one remote server over an HMTP stream it holds between
 * packets. process takes the held stream or opens one, writes the packet into the buffered writer
 * and keeps the stream for the next packet. Any failure sends the packet as an error to the
 * queue's connection-error stream and closes the stream. onProcessComplete flushes the buffered
 * writes and returns the stream to the pool, and close drops a held stream.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.BamException;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.packet.Packet;
import com.caucho.bam.stream.MessageStream;
import com.caucho.env.actor.AbstractActorProcessor;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents an outbound link to a different server.
 */
public class HmuxWorker extends AbstractActorProcessor<Packet>
{
  private static final Logger log
    = Logger.getLogger(HmuxWorker.class.getName());
  
  private static final L10N L = new L10N(HmuxWorker.class);
  
  private final BamSystem _bamService = BamSystem.getCurrent();

  private final HmuxQueue _hmuxQueue;
  
  /**
   * Time of the most recent write, used as the stream's idle start when it goes back to the pool.
   */
  private long _writeStartTime;

  private HmtpStream _out;

  HmuxWorker(HmuxQueue hmuxQueue)
  {
    _hmuxQueue = hmuxQueue;
  }

  @Override
  public String getThreadName()
  {
    return _hmuxQueue.getAddress() + '-' + Thread.currentThread().getId();
  }

  @Override
  public void process(Packet packet)
  {
    MessageStream connErrorStream = _hmuxQueue.getConnErrorStream();
    Broker broker = _hmuxQueue.getBroker();
    
    // Taking the stream out of the field first means a failed send never leaves a broken stream
    // behind for the next packet.
    HmtpStream out = _out;
    _out = null;

    boolean isPacketDispatched = false;

    try {
      if (out == null) {
        out = _hmuxQueue.openStream(packet.getTo(), packet.getFrom(), packet);
      }

      if (out == null) {
        // no connection available
        packet.dispatch(connErrorStream, broker);

        isPacketDispatched = true;

        return;
      }

      _writeStartTime = CurrentTime.getCurrentTime();

      packet.dispatch(out.getHmtpWriter(), broker);

      isPacketDispatched = true;

      // Keeping the stream lets later packets reuse it without a pool round trip; clearing out
      // stops the finally block from closing it.
      _out = out;
      out = null;
      
      _bamService.addExternalMessageWrite();
    } catch (BamException e) {
      log.log(Level.FINER, e.toString(), e);

      packet.dispatchError(connErrorStream, broker, e.createActorError());
      
      isPacketDispatched = true;

      return;
    } catch (IOException e) {
      log.log(Level.INFO, e.toString(), e);
      
      packet.dispatchError(connErrorStream, broker, BamError.create(e));

      isPacketDispatched = true;

      return;
    } catch (Exception e) {
      log.log(Level.WARNING, e.toString(), e);
      
      packet.dispatchError(connErrorStream, broker, BamError.create(e));
      
      isPacketDispatched = true;

      return;
    } finally {
      // Covers throwables that are not Exceptions, such as Errors, so the packet is still reported
      // as an error.
      if (! isPacketDispatched) {
        packet.dispatchError(connErrorStream, broker,
                             new BamError(L.l("{0}: unknown error sending hmux message", 
                                              this)));
      }

      // Non-null only when the send failed after a stream was obtained, so that stream is closed
      // rather than reused.
      if (out != null) {
        out.close();
      }
    }
  }

  @Override
  public void onProcessComplete()
    throws Exception
  {
    HmtpStream out = _out;
    _out = null;

    long writeStartTime = _writeStartTime;
    _writeStartTime = 0;

    if (out != null) {
      // Zero means no write was recorded, so the current time is used as the idle start.
      if (writeStartTime <= 0) {
        writeStartTime = CurrentTime.getCurrentTime();
      }

      boolean isValid = false;

      // A stream whose flush fails is closed instead of going back to the pool.
      try {
        out.getHmtpWriter().flush();

        isValid = true;
      } finally {
        if (isValid)
          _hmuxQueue.freeStream(out, writeStartTime);
        else
          out.close();
      }
    }
  }

  /**
   * Closes any held stream without flushing it or returning it to the pool.
   */
  @Override
  public void close()
  {
    HmtpStream out = _out;
    _out = null;

    if (out != null) {
      out.close();
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _hmuxQueue + "]";
  }
}
