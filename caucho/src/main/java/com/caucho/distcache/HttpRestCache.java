/*
 * A cache whose reads and writes both pass through one HttpRestCacheLoader, which is given the
 * addresses to reach. The two-argument constructor sets the name and address and then initializes
 * at once.
 */
package com.caucho.distcache;

import com.caucho.config.Configurable;
import com.caucho.distcache.rest.HttpRestCacheLoader;

import javax.ejb.Startup;
import javax.inject.Singleton;

@Singleton
@Configurable
@Startup
public class HttpRestCache extends AbstractCache
{
  private HttpRestCacheLoader _loader = new HttpRestCacheLoader();

  public HttpRestCache()
  {
    setCacheLoader(_loader);
    setReadThrough(true);

    setCacheWriter(_loader);
    setWriteThrough(true);
  }

  public HttpRestCache(String name, String address)
  {
    this();

    setName(name);

    setAddress(address);

    init();
  }

  public void setAddress(String address)
  {
    _loader.addAddress(address);
  }
}
