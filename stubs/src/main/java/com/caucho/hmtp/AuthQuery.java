// Stand-in for the host server's login query: the user and the credentials it presents.
package com.caucho.hmtp;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AuthQuery implements Serializable
{
  private final String _uid;
  private final Serializable _credentials;

  public AuthQuery(String uid, Serializable credentials)
  {
    _uid = uid;
    _credentials = credentials;
  }

  public String getUid()
  {
    return _uid;
  }

  public Serializable getCredentials()
  {
    return _credentials;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _uid + "]";
  }
}
