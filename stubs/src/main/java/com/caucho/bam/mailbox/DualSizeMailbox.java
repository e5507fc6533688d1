// Stand-in for the host server's two-queue mailbox: messages go through the low queue, queries
// and their answers through the high one, so bulk messages do not hold up queries.
package com.caucho.bam.mailbox;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;

import java.io.Serializable;

public class DualSizeMailbox implements Mailbox
{
  private final String _address;
  private final Mailbox _high;
  private final Mailbox _low;

  public DualSizeMailbox(String address, Broker broker, Mailbox high, Mailbox low)
  {
    _address = address;
    _high = high;
    _low = low;
  }

  @Override
  public String getAddress()
  {
    return _address;
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    _low.message(to, from, payload);
  }

  @Override
  public void messageError(String to, String from, Serializable payload, BamError error)
  {
    _low.messageError(to, from, payload, error);
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    _high.query(id, to, from, payload);
  }

  @Override
  public void queryResult(long id, String to, String from, Serializable payload)
  {
    _high.queryResult(id, to, from, payload);
  }

  @Override
  public void queryError(long id, String to, String from, Serializable payload,
                         BamError error)
  {
    _high.queryError(id, to, from, payload, error);
  }

  @Override
  public void close()
  {
    _high.close();
    _low.close();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }
}
