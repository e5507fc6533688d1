// Stand-in for the host server's actor reference: the address of an actor, which may be out of
// reach.
package com.caucho.bam.actor;

public class BamActorRef
{
  private final String _address;

  public BamActorRef(String address)
  {
    _address = address;
  }

  public String getAddress()
  {
    return _address;
  }

  public boolean isActive()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }
}
