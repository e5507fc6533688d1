package com.caucho.distcache;

import com.caucho.cloud.bam.TestServers;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class JdbcCacheTest
{
  private static JdbcDataSource createDatabase()
    throws Exception
  {
    File dir = Files.createTempDirectory("jdbc-cache").toFile();
    dir.deleteOnExit();

    JdbcDataSource db = new JdbcDataSource();
    db.setURL("jdbc:h2:" + new File(dir, "db").getAbsolutePath());

    return db;
  }

  @Test
  public void cachesShareTheDatabase()
    throws Exception
  {
    JdbcDataSource db = createDatabase();
    TestServers first = new TestServers(-1, KEY);
    TestServers second = new TestServers(-1, KEY);

    try {
      first.startCache(0);
      JdbcCache cache = new JdbcCache(db);
      cache.put("a", "1");
      cache.put("b", "2");
      assertEquals("1", cache.get("a"));
      cache.remove("b");
      assertNull(cache.get("b"));

      second.startCache(0);
      JdbcCache other = new JdbcCache(db);
      assertEquals("1", other.get("a"));
      assertNull(other.get("b"));
      assertNull(other.get("never"));
    } finally {
      first.close();
      second.close();
    }
  }

  /**
   * init creates the named table once; a row holds the value's bytes and version.
   */
  @Test
  public void tableIsCreatedOnceWithItsName()
    throws Exception
  {
    JdbcDataSource db = createDatabase();
    TestServers servers = new TestServers(-1, KEY);

    try {
      servers.startCache(0);

      for (int i = 0; i < 2; i++) {
        JdbcCache cache = new JdbcCache();
        cache.setDatabase(db);
        cache.setTableName("my_cache");
        cache.init();
        cache.put("a", "v" + i);
      }

      Connection conn = db.getConnection();

      try {
        ResultSet rs = conn.createStatement().executeQuery(
          "SELECT cache_value, cache_version FROM my_cache");

        assertTrue(rs.next());
        assertTrue(rs.getBytes(1).length > 0);
        assertEquals(2, rs.getLong(2));
        assertFalse(rs.next());
      } finally {
        conn.close();
      }
    } finally {
      servers.close();
    }
  }
}
