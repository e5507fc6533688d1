// Stand-in for the host server's signed login: a user, a nonce and the signature of both.
package com.caucho.hmtp;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SignedCredentials implements Serializable
{
  private final String _uid;
  private final String _nonce;
  private final String _signature;

  public SignedCredentials(String uid, String nonce, String signature)
  {
    _uid = uid;
    _nonce = nonce;
    _signature = signature;
  }

  public String getUid()
  {
    return _uid;
  }

  public String getNonce()
  {
    return _nonce;
  }

  public String getSignature()
  {
    return _signature;
  }
}
