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
    db.setURL("jdbc:h2:" + new File(dir, "db").getAbsolutePath() + ";DB_CLOSE_DELAY=-1");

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
   * A miss leaves the entry as it was, so a row that another server writes next is read.
   */
  @Test
  public void rowWrittenAfterAMissIsRead()
    throws Exception
  {
    JdbcDataSource db = createDatabase();
    TestServers first = new TestServers(-1, KEY);
    TestServers second = new TestServers(-1, KEY);

    try {
      first.startCache(0);
      JdbcCache cache = new JdbcCache(db);
      second.startCache(0);
      JdbcCache other = new JdbcCache(db);

      // several keys, since a miss and the next put may share a millisecond
      for (int i = 0; i < 10; i++) {
        first.enter(0);
        assertNull(cache.get("k" + i));
        second.enter(0);
        other.put("k" + i, "v");
        first.enter(0);
        assertEquals("v", cache.get("k" + i));
      }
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
      JdbcCache cache = null;

      for (int i = 0; i < 2; i++) {
        cache = new JdbcCache();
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
        assertTrue(cache.compareAndPut("a", rs.getLong(2), "v2"));
        assertFalse(rs.next());
      } finally {
        conn.close();
      }
    } finally {
      servers.close();
    }
  }
}
