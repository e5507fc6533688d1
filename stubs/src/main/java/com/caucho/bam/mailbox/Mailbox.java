// Stand-in for the host server's mailbox: the packet stream registered at an address.
package com.caucho.bam.mailbox;

import com.caucho.bam.stream.MessageStream;

public interface Mailbox extends MessageStream
{
  public void close();
}
