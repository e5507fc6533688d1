package com.caucho.distcache;

import com.caucho.cloud.bam.TestServers;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.caucho.cloud.bam.TestServers.KEY;
import static org.junit.Assert.*;

public class JdbcCacheTest
{
  private JdbcDataSource _db;
  private TestServers _first;
  private TestServers _second;

  /**
   * A new database and two servers, each its own server of one.
   */
  @Before
  public void open()
    throws Exception
  {
    // A fresh database file for each test, so no rows carry over.
    File dir = Files.createTempDirectory("jdbc-cache").toFile();
    dir.deleteOnExit();

    _db = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the H2 database open after its last connection closes, so every
    // JdbcCache on it sees the same rows.
    _db.setURL("jdbc:h2:" + new File(dir, "db").getAbsolutePath() + ";DB_CLOSE_DELAY=-1");

    _first = new TestServers(-1, KEY);
    _second = new TestServers(-1, KEY);
  }

  @After
  public void close()
  {
    _first.close();
    _second.close();
  }

  @Test
  public void cachesShareTheDatabase()
    throws Exception
  {
    _first.startCache(0);
    JdbcCache cache = new JdbcCache(_db);
    cache.put("a", "1");
    cache.put("b", "2");
    assertEquals("1", cache.get("a"));
    cache.remove("b");
    assertNull(cache.get("b"));

    // The second server reads the first server's rows, and also sees that "b" was removed.
    _second.startCache(0);
    JdbcCache other = new JdbcCache(_db);
    assertEquals("1", other.get("a"));
    assertNull(other.get("b"));
    assertNull(other.get("never"));
  }

  /**
   * A miss leaves the entry as it was, so a row that another server writes next is read.
   */
  @Test
  public void rowWrittenAfterAMissIsRead()
    throws Exception
  {
    _first.startCache(0);
    JdbcCache cache = new JdbcCache(_db);
    _second.startCache(0);
    JdbcCache other = new JdbcCache(_db);

    // several keys, since a miss and the next put may share a millisecond
    for (int i = 0; i < 10; i++) {
      _first.enter(0);
      // The miss on the first server must not hide the row that the second server writes next.
      assertNull(cache.get("k" + i));
      _second.enter(0);
      other.put("k" + i, "v");
      _first.enter(0);
      assertEquals("v", cache.get("k" + i));
    }
  }

  /**
   * init creates the named table once; a row holds the value's bytes and version.
   */
  @Test
  public void tableIsCreatedOnceWithItsName()
    throws Exception
  {
    _first.startCache(0);
    JdbcCache cache = null;

    // init runs twice on one table name. The second run must use the existing table rather than
    // fail or make another one.
    for (int i = 0; i < 2; i++) {
      cache = new JdbcCache();
      cache.setDatabase(_db);
      cache.setTableName("my_cache");
      cache.init();
      cache.put("a", "v" + i);
    }

    Connection conn = _db.getConnection();

    try {
      ResultSet rs = conn.createStatement().executeQuery(
        "SELECT cache_value, cache_version FROM my_cache");

      assertTrue(rs.next());
      assertTrue(rs.getBytes(1).length > 0);
      // The stored version column is the one compareAndPut accepts.
      assertTrue(cache.compareAndPut("a", rs.getLong(2), "v2"));
      // Both rounds wrote key "a", so the table holds one row.
      assertFalse(rs.next());
    } finally {
      conn.close();
    }
  }
}
