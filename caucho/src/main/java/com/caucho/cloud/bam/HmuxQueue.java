/*
 * Mailbox that sends BAM packets to one remote cluster server through HmuxWorker processors. Each
 * worker asks openStream for a connection, which reuses an idle stream from the server's shared
 * HmtpPool when one is valid and otherwise opens and authenticates a new socket. Finished streams
 * come back through freeStream. Packets that cannot be sent are routed to a connection-error
 * stream.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.broker.Broker;
import com.caucho.bam.mailbox.MultiworkerMailbox;
import com.caucho.bam.packet.Packet;
import com.caucho.bam.stream.MessageStream;
import com.caucho.bam.stream.NullMessageStream;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.security.SecurityService;
import com.caucho.env.actor.ActorProcessor;
import com.caucho.network.balance.ClientSocket;
import com.caucho.network.balance.ClientSocketFactory;
import com.caucho.util.CurrentTime;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents an outgoing hmux queue
 */
public class HmuxQueue extends MultiworkerMailbox
{
  private static final Logger log
    = Logger.getLogger(HmuxQueue.class.getName());

  private Broker _broker;
  private SecurityService _security;
  
  private ClusterServer _clusterServer;
  private HmtpPool _hmtpPool;
  private MessageStream _connErrorStream;

  HmuxQueue(String name, Broker broker, ClusterServer clusterServer)
  {
    // Delivery goes through the workers, so the base stream is a NullMessageStream; the last
    // argument is 1 in test mode and 5 otherwise.
    super(name, 
          new NullMessageStream(name, broker),
          broker, 
          CurrentTime.isTest() ? 1 : 5);
    
    _broker = broker;
    _security = SecurityService.getCurrent();
    
    // A SecurityService is required because each new stream signs its login with it.
    if (_security == null) {
      throw new IllegalStateException();
    }

    _clusterServer = clusterServer;

    _connErrorStream
      = new ConnectErrorBamStream(broker.getAddress(), broker, name);
    
    _hmtpPool = HmtpPool.create(_clusterServer, getThreadMax());
  }

  @Override
  protected ActorProcessor<Packet> createProcessor()
  {
    return new HmuxWorker(this);
  }

  public MessageStream getConnErrorStream()
  {
    return _connErrorStream;
  }

  HmtpStream openStream(String to, String from, Packet packet)
    throws IOException
  {
    HmtpStream hmtpStream = _hmtpPool.allocate();

    // A reused stream skips the connect and login; allocate has already dropped a stale one.
    if (hmtpStream != null) {
      return hmtpStream;
    }

    ClientSocketFactory pool = _clusterServer.getClusterSocketPool();

    if (pool == null) {
      log.fine(this + " cannot connect to missing pool " + _clusterServer
               + "\n  to: " + to
               + " from: " + from
               + "\n  " + packet
               + "\n  heartbeat: " + _clusterServer.isHeartbeatActive());
               
      return null;
    }

    // Connects only while the server's heartbeat is active; addresses beginning with "scaling@"
    // fall back to an unconditional open.
    ClientSocket stream = pool.openIfHeartbeatActive();

    if (stream == null) {
      if (to.startsWith("scaling@")) {
        stream = pool.open();
      }
      
      if (stream == null) {
        if (log.isLoggable(Level.FINE)) {
          log.fine(this + " cannot connect to " + pool
                 + "\n  to: " + to
                 + " from: " + from
                 + "\n  " + packet
                 + "\n  heartbeat: " + pool.isHeartbeatActive());
        }
        // Null makes the worker send the packet to the connection-error stream instead.
        return null;
      }
    }

    pool.success();

    // May throw if the login fails, in which case the new stream has already been closed.
    return new HmtpStream(pool, stream, _broker, _security);
  }

  void freeStream(HmtpStream out, long writeStartTime)
  {
    _hmtpPool.free(out, writeStartTime);
  }
  
  @Override
  public void close()
  {
    // Stops the mailbox first, then closes the idle pooled streams.
    super.close();
    
    _hmtpPool.close();
  }
}
