// Stand-in for the host server's triad dispatcher: maps an owner to one of three items, one for
// each triad server.
package com.caucho.cloud.topology;

public class TriadDispatcher<X>
{
  private final X []_items;

  public TriadDispatcher(X []items)
  {
    _items = items;
  }

  private X get(int index)
  {
    return index < _items.length ? _items[index] : null;
  }

  public X primary(TriadOwner owner)
  {
    return get(owner.getPrimaryIndex());
  }

  public X secondary(TriadOwner owner)
  {
    return get(owner.getSecondaryIndex());
  }

  public X tertiary(TriadOwner owner)
  {
    return get(owner.getTertiaryIndex());
  }
}
