// Stand-in for the host server's domain manager: finds the mailbox for an address that no
// local actor holds.
package com.caucho.hemp.broker;

import com.caucho.bam.mailbox.Mailbox;

public abstract class DomainManager
{
  public abstract Mailbox findDomain(String name);
}
