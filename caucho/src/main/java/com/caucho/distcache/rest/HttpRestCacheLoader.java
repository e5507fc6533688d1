/*
 * Each of load, write and delete opens one HttpURLConnection through open, which picks an address
 * from the key hash, appends the URL-encoded key and applies the backing's request timeout to both
 * connect and read. load turns 404 into removing the entry and 200 into putting the body; any
 * other status or an IOException goes to onLoadFail. write and delete log failures instead of
 * throwing. At least one address must be added before use; with none, open fails with
 * ArithmeticException.
 */
package com.caucho.distcache.rest;

import com.caucho.server.distcache.AbstractCacheBacking;
import com.caucho.server.distcache.CacheLoaderCallback;
import com.caucho.server.distcache.DistCacheEntry;
import com.caucho.util.Hex;
import com.caucho.util.L10N;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads and writes cache entries at a REST address: GET, PUT and DELETE of
 * {@code <address>/<key>}, the body being the value's bytes; a 404 is a missing value.
 */
public class HttpRestCacheLoader extends AbstractCacheBacking<Object,Object>
{
  private static final Logger log
    = Logger.getLogger(HttpRestCacheLoader.class.getName());
  private static final L10N L = new L10N(HttpRestCacheLoader.class);

  /**
   * Copy-on-write, so addAddress may run while requests pick addresses; the order matters, because
   * the index selects the address.
   */
  private final CopyOnWriteArrayList<String> _addresses
    = new CopyOnWriteArrayList<String>();

  /**
   * With several addresses, a key's hash picks its address.
   */
  public void addAddress(String address)
  {
    _addresses.add(address);
  }

  @Override
  public void load(DistCacheEntry entry, CacheLoaderCallback cb)
  {
    try {
      HttpURLConnection conn = open(entry, "GET");

      try {
        int code = conn.getResponseCode();

        // Only 200 and 404 count as answers; any other status becomes an IOException and therefore
        // a failed load.
        if (code == HttpURLConnection.HTTP_NOT_FOUND)
          entry.remove();
        else if (code == HttpURLConnection.HTTP_OK) {
          InputStream is = conn.getInputStream();

          try {
            entry.put(is);
          } finally {
            is.close();
          }
        }
        else
          throw new IOException(L.l("{0} HTTP status {1}", conn.getURL(), code));
      } finally {
        conn.disconnect();
      }
    } catch (IOException e) {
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
      HttpURLConnection conn = open(entry, "PUT");

      try {
        // setDoOutput must come before getOutputStream; the status is read only after the body
        // stream is closed.
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();

        try {
          entry.getStream(os);
        } finally {
          os.close();
        }

        checkStatus(conn);
      } finally {
        conn.disconnect();
      }
    } catch (IOException e) {
      log.log(Level.WARNING, e.toString(), e);
    }
  }

  @Override
  public void delete(DistCacheEntry entry)
  {
    try {
      HttpURLConnection conn = open(entry, "DELETE");

      try {
        checkStatus(conn);
      } finally {
        conn.disconnect();
      }
    } catch (IOException e) {
      log.log(Level.WARNING, e.toString(), e);
    }
  }

  private HttpURLConnection open(DistCacheEntry entry, String method)
    throws IOException
  {
    // Masking with Long.MAX_VALUE clears the sign bit, so the remainder is never negative. For
    // example, with three addresses and a masked hash of 10, 10 % 3 = 1 picks the second address.
    long hash = Hex.toLong(entry.getKeyHash().getHash()) & Long.MAX_VALUE;
    String address = _addresses.get((int) (hash % _addresses.size()));

    // a path's '+' is a plus: the space that URLEncoder writes as '+' is %20
    String key = URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8").replace("+", "%20");

    HttpURLConnection conn
      = (HttpURLConnection) new URL(address + "/" + key).openConnection();

    conn.setRequestMethod(method);
    // The long request timeout is cast to int, and the same value is used for connect and for
    // read.
    conn.setConnectTimeout((int) getRequestTimeout());
    conn.setReadTimeout((int) getRequestTimeout());

    return conn;
  }

  private void checkStatus(HttpURLConnection conn)
    throws IOException
  {
    int code = conn.getResponseCode();

    // Any 2xx status passes, and so does 404: for example, 204 after a DELETE, or 404 for an
    // absent key.
    if (code / 100 != 2 && code != HttpURLConnection.HTTP_NOT_FOUND)
      throw new IOException(L.l("{0} HTTP status {1}", conn.getURL(), code));
  }
}
