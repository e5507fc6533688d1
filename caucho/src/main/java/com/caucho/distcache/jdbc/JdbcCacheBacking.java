/*
 * Backs a cache with a database table keyed by the hex form of each entry's key hash. init checks
 * for the table and creates it when the probe fails; load copies a row into the entry and reports
 * through the callback; write stores the entry's bytes and version; delete removes the row. Each
 * operation takes its own connection from the DataSource and closes it in a finally block. A
 * database must be set and init run before use, since the other methods use _db directly.
 */
package com.caucho.distcache.jdbc;

import com.caucho.config.ConfigException;
import com.caucho.server.distcache.AbstractCacheBacking;
import com.caucho.server.distcache.CacheLoaderCallback;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.util.Hex;
import com.caucho.util.L10N;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Loads and writes cache entries in a database table, a row for each key hash with the value's
 * bytes and version.
 */
public class JdbcCacheBacking extends AbstractCacheBacking<Object,Object>
{
  private static final Logger log
    = Logger.getLogger(JdbcCacheBacking.class.getName());
  private static final L10N L = new L10N(JdbcCacheBacking.class);

  private DataSource _db;
  /**
   * Default table name; whatever is set is placed as is into every SQL string.
   */
  private String _tableName = "jdbc_cache";

  public void setDatabase(DataSource db)
  {
    _db = db;
  }

  public void setTableName(String tableName)
  {
    _tableName = tableName;
  }

  /**
   * Creates the table if it is missing.
   */
  public void init()
  {
    if (_db == null)
      throw new ConfigException(L.l("{0} requires a database", this));

    try {
      Connection conn = _db.getConnection();

      try {
        try {
          // A zero-row probe: if it succeeds the table exists, and any SQLException is taken to
          // mean the table is missing.
          conn.createStatement().executeQuery("SELECT cache_id FROM " + _tableName
                                              + " WHERE 1=0").close();
        } catch (SQLException e) {
          log.log(Level.FINEST, e.toString(), e);

          // cache_id holds the hex key hash; a 32-byte hash gives 64 characters, the column's
          // width.
          conn.createStatement().executeUpdate("CREATE TABLE " + _tableName + " ("
                                               + "cache_id VARCHAR(64) PRIMARY KEY, "
                                               + "cache_value BLOB, "
                                               + "cache_version BIGINT)");
        }
      } finally {
        conn.close();
      }
    } catch (SQLException e) {
      // Any SQL failure here, including the create, becomes a ConfigException.
      throw ConfigException.create(e);
    }
  }

  /**
   * Refreshes the entry from its row; without a row a value it holds is removed.
   */
  @Override
  public void load(DistCacheEntry entry, CacheLoaderCallback cb)
  {
    try {
      Connection conn = _db.getConnection();

      try {
        PreparedStatement pstmt
          = conn.prepareStatement("SELECT cache_value, cache_version FROM " + _tableName
                                  + " WHERE cache_id=?");
        pstmt.setString(1, getId(entry));

        ResultSet rs = pstmt.executeQuery();

        // The row's version goes with its value stream to putIfNewer. Without a row, an entry
        // whose value hash is 0 is left untouched; any other entry is removed.
        if (rs.next())
          entry.putIfNewer(rs.getLong(2), rs.getBinaryStream(1));
        else if (entry.getValueHash() != 0)
          entry.remove();
      } finally {
        conn.close();
      }
    } catch (Exception e) {
      // Any exception, not only SQL ones, is logged and reported through onLoadFail; onLoad runs
      // only after the connection has closed.
      log.log(Level.FINE, e.toString(), e);

      cb.onLoadFail(entry);
      return;
    }

    cb.onLoad(entry);
  }

  @Override
  public void write(DistCacheEntry entry)
  {
    try {
      ByteArrayOutputStream value = new ByteArrayOutputStream();
      // The value is read into memory before a connection is taken.
      entry.getStream(value);

      Connection conn = _db.getConnection();

      try {
        String []sqls = {
          "UPDATE " + _tableName + " SET cache_value=?, cache_version=? WHERE cache_id=?",
          "INSERT INTO " + _tableName + " (cache_value, cache_version, cache_id) VALUES (?, ?, ?)"
        };

        // a missing row is inserted
        for (String sql : sqls) {
          PreparedStatement pstmt = conn.prepareStatement(sql);
          pstmt.setBytes(1, value.toByteArray());
          pstmt.setLong(2, entry.getVersion());
          pstmt.setString(3, getId(entry));

          if (pstmt.executeUpdate() > 0)
            break;
        }
      } finally {
        conn.close();
      }
    } catch (SQLException | IOException e) {
      // Failures are logged, not thrown, so the caller's put still returns normally.
      log.log(Level.WARNING, e.toString(), e);
    }
  }

  @Override
  public void delete(DistCacheEntry entry)
  {
    try {
      Connection conn = _db.getConnection();

      try {
        PreparedStatement pstmt
          = conn.prepareStatement("DELETE FROM " + _tableName + " WHERE cache_id=?");
        pstmt.setString(1, getId(entry));

        // Deleting a row that does not exist changes nothing and is not an error.
        pstmt.executeUpdate();
      } finally {
        conn.close();
      }
    } catch (SQLException e) {
      log.log(Level.WARNING, e.toString(), e);
    }
  }

  private String getId(DistCacheEntry entry)
  {
    byte []hash = entry.getKeyHash().getHash();

    // Each byte becomes two hex digits, so the id's length is twice the hash length.
    return Hex.toHex(hash, 0, hash.length);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _tableName + "]";
  }
}
