/*
 * A cache whose loader and writer are one JdbcCacheBacking, with read-through and write-through
 * on, so misses and updates go to the database.
 */
package com.caucho.distcache;

import com.caucho.config.Configurable;
import com.caucho.distcache.jdbc.JdbcCacheBacking;

import javax.annotation.PostConstruct;
import javax.ejb.Startup;
import javax.inject.Singleton;
import javax.sql.DataSource;

@Singleton
@Configurable
@Startup
public class JdbcCache extends AbstractCache
{
  private JdbcCacheBacking _loader = new JdbcCacheBacking();

  public JdbcCache()
  {
    setCacheLoader(_loader);
    setReadThrough(true);

    setCacheWriter(_loader);
    setWriteThrough(true);
  }

  public JdbcCache(DataSource db)
  {
    this();

    setDatabase(db);

    init();
  }

  public void setDatabase(DataSource db)
  {
    _loader.setDatabase(db);
  }

  public void setTableName(String tableName)
  {
    _loader.setTableName(tableName);
  }

  @Override
  @PostConstruct
  public void init()
  {
    // The superclass initializes first and the backing second. The data source and table name must
    // already be set when this runs.
    super.init();

    _loader.init();
  }
}
