// Stand-in for the host server's broker: delivers a packet to the mailbox registered at its
// address, else to the one its domain manager finds; a query to no one is answered with an error.
package com.caucho.hemp.broker;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.mailbox.Mailbox;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class HempBroker implements Broker
{
  private static final Logger log = Logger.getLogger(HempBroker.class.getName());

  private final String _address;

  private final ConcurrentHashMap<String,Mailbox> _mailboxMap
    = new ConcurrentHashMap<String,Mailbox>();

  private volatile DomainManager _domainManager;

  public HempBroker(String address)
  {
    _address = address;
  }

  @Override
  public String getAddress()
  {
    return _address;
  }

  public void setDomainManager(DomainManager domainManager)
  {
    _domainManager = domainManager;
  }

  @Override
  public void addMailbox(Mailbox mailbox)
  {
    _mailboxMap.put(mailbox.getAddress(), mailbox);
  }

  @Override
  public void removeMailbox(Mailbox mailbox)
  {
    _mailboxMap.remove(mailbox.getAddress(), mailbox);
  }

  @Override
  public Mailbox getMailbox(String address)
  {
    if (address == null)
      return null;

    Mailbox mailbox = _mailboxMap.get(address);

    if (mailbox != null)
      return mailbox;

    DomainManager domainManager = _domainManager;

    return domainManager != null ? domainManager.findDomain(address) : null;
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    Mailbox mailbox = getMailbox(to);

    if (mailbox != null)
      mailbox.message(to, from, payload);
    else
      messageError(from, to, payload, new BamError(to + " is an unknown address"));
  }

  @Override
  public void messageError(String to, String from, Serializable payload, BamError error)
  {
    Mailbox mailbox = getMailbox(to);

    if (mailbox != null)
      mailbox.messageError(to, from, payload, error);
    else
      log.fine(this + " dropped message error to unknown " + to + ": " + error);
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    Mailbox mailbox = getMailbox(to);

    if (mailbox != null)
      mailbox.query(id, to, from, payload);
    else
      queryError(id, from, to, payload, new BamError(to + " is an unknown address"));
  }

  @Override
  public void queryResult(long id, String to, String from, Serializable payload)
  {
    Mailbox mailbox = getMailbox(to);

    if (mailbox != null)
      mailbox.queryResult(id, to, from, payload);
    else
      log.fine(this + " dropped result to unknown " + to);
  }

  @Override
  public void queryError(long id, String to, String from, Serializable payload,
                         BamError error)
  {
    Mailbox mailbox = getMailbox(to);

    if (mailbox != null)
      mailbox.queryError(id, to, from, payload, error);
    else
      log.fine(this + " dropped query error to unknown " + to + ": " + error);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }
}
