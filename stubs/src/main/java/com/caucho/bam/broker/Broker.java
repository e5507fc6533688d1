// Stand-in for the host server's message broker: a packet stream that delivers each packet to
// the mailbox registered at its address.
package com.caucho.bam.broker;

import com.caucho.bam.mailbox.Mailbox;
import com.caucho.bam.stream.MessageStream;

public interface Broker extends MessageStream
{
  public Mailbox getMailbox(String address);

  public void addMailbox(Mailbox mailbox);

  public void removeMailbox(Mailbox mailbox);
}
