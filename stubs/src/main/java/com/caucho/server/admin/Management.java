// Stand-in for the host server's management interface for a server (the program's Resin).
package com.caucho.server.admin;

public class Management
{
  private Object _resin;

  public void setResin(Object resin)
  {
    _resin = resin;
  }
}
