// Stand-in for the host server's login answer: the address the link was given.
package com.caucho.hmtp;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AuthResult implements Serializable
{
  private final String _address;

  public AuthResult(String address)
  {
    _address = address;
  }

  public String getAddress()
  {
    return _address;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _address + "]";
  }
}
