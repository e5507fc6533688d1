// Stand-in for the host server's base packet stream: every packet is logged and dropped, but a
// query is answered with an error through the stream's broker, so no sender waits forever.
package com.caucho.bam.stream;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;

import java.io.Serializable;
import java.util.logging.Logger;

public abstract class AbstractMessageStream implements MessageStream
{
  private static final Logger log
    = Logger.getLogger(AbstractMessageStream.class.getName());

  @Override
  public String getAddress()
  {
    return null;
  }

  public Broker getBroker()
  {
    return null;
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    log.fine(this + " dropped message " + payload + " to " + to + " from " + from);
  }

  @Override
  public void messageError(String to, String from, Serializable payload, BamError error)
  {
    log.fine(this + " dropped message error " + error + " to " + to + " from " + from);
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    Broker broker = getBroker();

    if (broker != null) {
      broker.queryError(id, from, to, payload,
                        new BamError(this + " does not answer " + payload));
    }
    else
      log.fine(this + " dropped query " + payload + " to " + to + " from " + from);
  }

  @Override
  public void queryResult(long id, String to, String from, Serializable payload)
  {
    log.fine(this + " dropped result " + payload + " to " + to + " from " + from);
  }

  @Override
  public void queryError(long id, String to, String from, Serializable payload,
                         BamError error)
  {
    log.fine(this + " dropped query error " + error + " to " + to + " from " + from);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getAddress() + "]";
  }
}
