// Stand-in for the host server's messaging error: a serializable error kind and text, turned
// back into the matching exception on the receiving side.
package com.caucho.bam;

import java.io.Serializable;

@SuppressWarnings("serial")
public class BamError implements Serializable
{
  public static final String NOT_AUTHORIZED = "not-authorized";
  public static final String REMOTE_CONNECTION_FAILED = "remote-connection-failed";
  public static final String INTERNAL_SERVER_ERROR = "internal-server-error";

  private final String _type;
  private final String _text;

  public BamError(String text)
  {
    this(INTERNAL_SERVER_ERROR, text);
  }

  public BamError(String type, String text)
  {
    _type = type;
    _text = text;
  }

  public static BamError create(Throwable e)
  {
    if (e instanceof BamException)
      return ((BamException) e).createActorError();
    else
      return new BamError(e.toString());
  }

  public String getType()
  {
    return _type;
  }

  public String getText()
  {
    return _text;
  }

  public BamException createException()
  {
    if (NOT_AUTHORIZED.equals(_type))
      return new NotAuthorizedException(_text);
    else if (REMOTE_CONNECTION_FAILED.equals(_type))
      return new RemoteConnectionFailedException(_text);
    else
      return new BamException(_text);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _type + "," + _text + "]";
  }
}
