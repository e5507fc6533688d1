/*
 * A cache that reads and writes through one TieredCacheLoader, which collects the addresses. The
 * two-argument constructor names the cache, adds one address and initializes at once.
 */
package com.caucho.distcache;

import com.caucho.config.Configurable;
import com.caucho.config.types.Period;
import com.caucho.distcache.websocket.TieredCacheLoader;

import javax.ejb.Startup;
import javax.inject.Singleton;

@Singleton
@Configurable
@Startup
public class TieredCache extends AbstractCache
{
  private TieredCacheLoader _loader = new TieredCacheLoader();

  public TieredCache()
  {
    setCacheLoader(_loader);
    setReadThrough(true);

    setCacheWriter(_loader);
    setWriteThrough(true);
  }

  public TieredCache(String name, String address)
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

  public void setTieredRequestTimeout(Period timeout)
  {
    // The configured Period reaches the loader as its raw getPeriod value.
    _loader.setRequestTimeout(timeout.getPeriod());
  }
}
