// Stand-in for the host server's empty packet stream at an address: drops packets and answers
// queries with an error.
package com.caucho.bam.stream;

import com.caucho.bam.broker.Broker;

public class NullMessageStream extends AbstractMessageStream
{
  private final String _address;
  private final Broker _broker;

  public NullMessageStream(String address, Broker broker)
  {
    _address = address;
    _broker = broker;
  }

  @Override
  public String getAddress()
  {
    return _address;
  }

  @Override
  public Broker getBroker()
  {
    return _broker;
  }
}
