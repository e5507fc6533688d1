// Stand-in for the host server's own request: the page URI and query and the parsed request.
package com.caucho.server.http;

public interface CauchoRequest
{
  public AbstractHttpRequest getAbstractHttpRequest();

  public String getPageURI();

  public String getPageQueryString();
}
