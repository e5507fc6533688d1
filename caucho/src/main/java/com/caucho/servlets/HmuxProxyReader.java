/*
 * Parses an HMUX response stream from a backend and replays it onto a servlet response.
 * readResponse reads records until end of stream or a stop code. Each record is a code byte, a
 * two-byte big-endian length from readLength, then the payload. 's' records set the status, 'H'
 * records become headers, 'D' records are copied as body data, and 'G' adds the collected cookies.
 * Set-Cookie headers are turned into Cookie objects by parseCookie and kept by name until 'G'. The
 * setters store load-balance strategy, cluster and sticky settings on the instance.
 */
package com.caucho.servlets;

import com.caucho.cloud.loadbalance.LoadBalanceManager;
import com.caucho.cloud.loadbalance.LoadBalanceStrategy;
import com.caucho.cloud.loadbalance.StickyRequestHashGenerator;
import com.caucho.config.ConfigException;
import com.caucho.network.balance.ClientSocket;
import com.caucho.server.http.AbstractHttpRequest;
import com.caucho.util.CharBuffer;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;
import com.caucho.util.LruCache;
import com.caucho.util.QDate;
import com.caucho.vfs.ReadStream;
import com.caucho.vfs.WriteStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the HMUX response
 */
public class HmuxProxyReader {
  private static final Logger log
    = Logger.getLogger(HmuxProxyReader.class.getName());
  
  private static final L10N L = new L10N(HmuxProxyReader.class);
  
  private static final int EXIT_MASK = 0x01;
  private static final int QUIT = 0x00;
  private static final int EXIT = 0x01;
  
  private static final int STATUS_MASK = 0x06;
  private static final int OK = 0x00;
  private static final int BUSY = 0x02;
  private static final int FAIL = 0x04;

  private String _clusterId;
 
  private LoadBalanceStrategy _strategy;
  private StickyRequestHashGenerator _stickyGenerator;
  private LoadBalanceManager _loadBalancer;
  
  private boolean _isStickySessions = true;
  
  protected QDate _calendar = new QDate();
  
  private String _sessionPrefix;
  private String _altSessionPrefix;

  /**
   * Static, so one cache of at most 1024 entries is shared by every reader. toName stores a fresh
   * CharBuffer copy as the key, so the caller can reuse and clear its own buffer without changing
   * the cached key.
   */
  private static final LruCache<CharBuffer,String> _nameCache
    = new LruCache(1024);
    
  /**
   * Set true if sticky sessions are supported
   */
  public void setStickySessions(boolean isStickySessions)
  {
    _isStickySessions = isStickySessions;
  }

  /**
   * Set the cluster id.
   */
  public void setCluster(String id)
  {
    _clusterId = id;
  }
  
  /**
   * Set the load-balance strategy
   */
  public void setStrategy(String strategy)
    throws ConfigException
  {
    // "least-connection" and "adaptive" both map to ADAPTIVE. Any other value, including null,
    // fails the equals checks and throws ConfigException.
    if ("round-robin".equals(strategy)) {
      _strategy = LoadBalanceStrategy.ROUND_ROBIN;
    }
    else if ("least-connection".equals(strategy)) {
      _strategy = LoadBalanceStrategy.ADAPTIVE;
    }
    else if ("adaptive".equals(strategy)) {
      _strategy = LoadBalanceStrategy.ADAPTIVE;
    }
    else {
      throw new ConfigException(L.l("'{0}' is an unknown load-balance strategy.  'round-robin' and 'least-connection' are the known values.", strategy));
    }
  }
  
  public void setStickyGenerator(StickyRequestHashGenerator sticky)
  {
    _stickyGenerator = sticky;
  }

  LoadBalanceStrategy getStrategy()
  {
    return _strategy;
  }

  /**
   * Accepted for configuration; the value is ignored.
   */
  public void setEscapedUrl(boolean isEscape)
  {
  }

  /**
   * Reads the HMUX response codes and copies status, headers, cookies
   * and data to the servlet response.
   */
  public void readResponse(ServletResponse response,
                           ReadStream rs,
                           byte []buffer)
    throws ServletException, IOException
  {
    String dbgId = this + " ";
    
    HttpServletResponse res = (HttpServletResponse) response;
    
    // Opened only when the first 'D' record arrives, so a response with no body data never calls
    // getOutputStream.
    OutputStream os = null;

    CharBuffer headerName = new CharBuffer();
    CharBuffer headerValue = new CharBuffer();

    boolean hasHeader = true;
    boolean hasStatus = false;

    int ch = rs.read();
    int sublen = 0;
   
    boolean isBusy = false;

    List<Cookie> cookieList = null;

    // read() returns -1 at end of stream, and a zero byte is not positive either, so both end the
    // loop.
    while (ch > 0) {

      if (ch == 'Q') {
        if (log.isLoggable(Level.FINEST))
          log.finest(dbgId + "Q (keepalive)");
        
        return;
      }
      else if (ch == 'X') {
        if (log.isLoggable(Level.FINEST))
          log.finest(dbgId + "X (close)");
        
        return;
      }

      // The length is read only after the 'Q' and 'X' checks, because those two codes carry no
      // length bytes. If the stream ends inside the length, readLength gives -1.
      sublen = readLength(rs);

      if (ch == 'D') {
        if (os == null)
          os = res.getOutputStream();

        if (! isBusy)
          rs.writeToStream(os, sublen);
        else
          rs.skip(sublen);
        
        if (log.isLoggable(Level.FINEST))
          log.finest(dbgId + "D: " + sublen);
      }
      else if (ch == 's' && hasHeader) {
        hasStatus = true;
        
        headerValue.clear();
        // Worked example: the payload "302 Found" gives status 3*100+0*10+2 = 302 and reason
        // "Found". A payload shorter than three characters becomes 503.
        sublen = rs.readAll(headerValue, sublen);

        int status = 0;
        if (sublen >= 3) {
          for (int i = 0; i < 3; i++) {
            status = 10 * status + headerValue.charAt(i) - '0';
          }
        }
        else
          status = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        
        // A 200 status is left as the response default. The reason phrase starts after "NNN ", at
        // index 4, and is empty when the record is shorter.
        if (status != HttpServletResponse.SC_OK)
          res.setStatus(status, sublen > 4 ? headerValue.substring(4) : "");
        
        if (log.isLoggable(Level.FINEST))
          log.finest(dbgId + headerValue.toString());
      }
      else if (ch == 'H' && hasHeader) {
        headerName.clear();
        rs.readAll(headerName, sublen);
            
        // A header's value follows as a second record with its own code byte and length. That code
        // byte is read but not checked.
        ch = rs.read();
        sublen = readLength(rs);
            
        headerValue.clear();
        rs.readAll(headerValue, sublen);

        String headerKey = headerName.toString();

        Cookie cookie = null;

        // Cookie headers are parsed rather than forwarded as raw headers, so they reach the client
        // only through addCookie at the 'G' record.
        if ("Set-Cookie".equals(headerKey)
            || "Set-Cookie2".equals(headerKey)) {
          cookie = parseCookie(headerValue);
        }

        if (! isBusy) {
          if (cookie != null) {
            if (cookieList == null)
              cookieList = new ArrayList<Cookie>();

            // If a later Set-Cookie has the same name, it replaces the earlier one in the same
            // position. For example, two "id" cookies leave only the second in the list.
            int index = findCookie(cookieList, cookie.getName());

            if (index >= 0)
              cookieList.set(index, cookie);
            else
              cookieList.add(cookie);
          }
          else {
            res.addHeader(headerName.toString(),
                          headerValue.toString());
          }
        }
        
        if (log.isLoggable(Level.FINEST))
          log.finest(dbgId + headerName + ":" + headerValue);
      }
      else if (ch == 'M') {
        // Meta records are read to keep the stream aligned, but they are only logged and never
        // reach the servlet response.
        headerName.clear();
        rs.readAll(headerName, sublen);
            
        ch = rs.read();
        sublen = readLength(rs);
            
        headerValue.clear();
        rs.readAll(headerValue, sublen);
            
        if (log.isLoggable(Level.FINEST))
          log.finest(dbgId + "M " + headerName + ":" + headerValue);
      }
      else if (ch == 'C') {
        if (log.isLoggable(Level.FINEST))
          log.finest(dbgId + "C " + sublen);
      }
      else if (ch == 'G') {
        if (log.isLoggable(Level.FINEST))
          log.finest(dbgId + "G");

        // Cookies are added only here, so a response that never sends 'G' loses every Set-Cookie
        // header it carried.
        if (cookieList != null) {
          for (Cookie cookie : cookieList) {
            res.addCookie(cookie);
          }
        }
      }
      else if (ch == 0) {
        if (log.isLoggable(Level.FINE))
          log.warning("load balance " + dbgId + " unknown code '" + (char) ch + "' 0x" + Integer.toHexString(ch) + " length=" + sublen);

        return;
      }
      else {
        if (log.isLoggable(Level.FINE))
          log.fine("load balance " + dbgId + " unknown code '" + (char) ch + "' 0x" + Integer.toHexString(ch) + " length=" + sublen);

        // The payload of an unknown code is skipped so that the next read lands on the following
        // record's code byte.
        rs.skip(sublen);
      }

      ch = rs.read();
    }

    if (log.isLoggable(Level.FINEST))
      log.finest(dbgId + "end of file");

    // If no status record was seen, the servlet response keeps its default status, and the case is
    // only logged.
    if (! hasStatus) {
      log.fine(dbgId + "unexpected end of file");
    }
  }

  /**
   * Linear search by exact, case-sensitive name. It returns the list index, or -1 when no cookie
   * has that name.
   */
  private int findCookie(List<Cookie> cookieList, String name)
  {
    for (int i = 0; i < cookieList.size(); i++) {
      Cookie cookie = cookieList.get(i);

      if (name.equals(cookie.getName()))
        return i;
    }

    return -1;
  }

  /**
   * Parses the cookie values from a header, e.g.
   * "x=45, z=abc"
   */
  private Cookie parseCookie(CharBuffer header)
  {
    char []buf = header.getBuffer();
    int j = header.getOffset();
    int end = j + header.length();
    Cookie cookie = null;

    while (j < end) {
      char ch = 0;

      // Skip leading spaces, semicolons and commas.
      for (;
           j < end && ((ch = buf[j]) == ' ' || ch == ';' || ch == ',');
           j++) {
      }

      if (end <= j)
        break;

      // Attribute grammar:
      //   attr = token
      //   value = token | quoted-token
      //   av-pair = attr = value

      int head = -1;
      
      // attr
      for (;
           j < end && (ch = buf[j]) < 0x80 && AbstractHttpRequest.TOKEN[ch];
           j++) {
        if (head == -1)
          head = j;
      }

      String name = header.substring(head, j);

      if ("Secure".equalsIgnoreCase(name)) {
        cookie.setSecure(true);

        continue;
      }
      else if ("HttpOnly".equalsIgnoreCase(name)) {
        cookie.setHttpOnly(true);

        continue;
      }

      for (;
           j < end && (ch = buf[j]) == ' ';
           j++) {
      }

      if (end <= j)
        return cookie;
      else if (ch != '=') {
        for (; j < end && buf[j] != ';'; j++) {
        }

        continue;
      }

      j++;
      for (;
           j < end && (ch = buf[j]) == ' ';
           j++) {
      }

      int valueEnd = 0;

      // A quoted value runs to the closing quote, or to the end of the header if there is none.
      // The j++ that follows steps past that quote.
      if (ch == '\"') {
        j++;
        head = j;
        valueEnd = end;

        for (; j < end; j++) {
          ch = buf[j];
          if (ch == '\"') {
            valueEnd = j;
            break;
          }
        }

        j++;
      }
      else {
        head = j;
        valueEnd = head;
        
        // VALUE also accepts space, '=' and ',', so an unquoted Expires value keeps its comma and
        // spaces. The value stops at ';' or at any other non-value character.
        for (; j < end; j++) {
          ch = buf[j];
          if (ch < 0x80 && VALUE[ch]) {
          }
          else
            break;
        }

        valueEnd = j;
      }

      String value = header.substring(head, valueEnd);

      if (cookie == null) {
        cookie = new Cookie(name, value);
      }
      else if ("Version".equalsIgnoreCase(name)) {
        // Only the first character is used as the version digit, so "1" gives 1.
        if (value.length() > 0)
          cookie.setVersion(value.charAt(0) - '0');
      }
      else if ("Domain".equalsIgnoreCase(name)) {
        cookie.setDomain(value);
	  }
      else if ("Path".equalsIgnoreCase(name)) {
        cookie.setPath(value);
      }
      else if ("Max-Age".equalsIgnoreCase(name)) {
        // Integer.parseInt throws NumberFormatException on a non-numeric value, and that exception
        // is not caught here.
        cookie.setMaxAge(Integer.parseInt(value));
      }
      else if ("Comment".equalsIgnoreCase(name)) {
        cookie.setComment(value);
      }
      else if (cookie.getMaxAge() == -1 && "Expires".equalsIgnoreCase(name)) {
        QDate date = new QDate();

        try {
          double expires = date.parseDate(value);
          double now = CurrentTime.getCurrentTime();

          cookie.setMaxAge((int) Math.round((expires - now) / 1000));
        } catch (Exception e) {
          log.log(Level.FINER, e.toString(), e);
        }
      }
    }

    return cookie;
  }

  private String toName(CharBuffer cb)
  {
    // The lookup uses the caller's buffer as the key. On a miss, the String is built once and
    // cached under its own copy.
    String value = _nameCache.get(cb);
  
    if (value == null) {
      value = cb.toString();

      cb = new CharBuffer(value);

      _nameCache.put(cb, value);
    }
  
    return value;
  }

  /**
   * Big-endian: bytes 0x01 and 0x2C give (1 << 8) + 44 = 300. It returns -1 only when the second
   * byte hits end of stream.
   */
  private int readLength(ReadStream is) throws IOException
  {
    int d1 = is.read();
    int d2 = is.read();

    if (d2 < 0)
      return -1;
    else
      return (d1 << 8) + d2;
  }

  private void logConfig(ClientSocket stream, String msg)
  {
    if (log.isLoggable(Level.CONFIG))
      log.config("load balance " + stream.getDebugId() + " " + msg);
  }

  private void logFiner(ClientSocket stream, String msg)
  {
    if (log.isLoggable(Level.FINER))
      log.finer("load balance " + stream.getDebugId() + " " + msg);
  }

  private void logFinest(ClientSocket stream, String msg)
  {
    if (log.isLoggable(Level.FINEST))
      log.finest("load balance " + stream.getDebugId() + " " + msg);
  }

  /**
   * Each record is the code, the length's high byte, then its low byte, then the characters. A
   * null string is sent as a record of length zero.
   */
  private void writeRequestString(WriteStream s, int code, String string)
    throws IOException
  {
    if (string == null) {
      s.write(code);
      s.write(0);
      s.write(0);
    }
    else {
      int length;
      length = string.length();

      s.write(code);
      s.write(length >> 8);
      s.write(length);
      s.print(string, 0, length);
    }
  }

  private void writeRequestString(WriteStream s,
				  int code,
				  char []buffer,
				  int offset,
				  int length)
    throws IOException
  {
    s.write(code);
    s.write(length >> 8);
    s.write(length);
    s.print(buffer, offset, length);
  }

  /**
   * The int is sent as decimal text, so 8080 becomes length 4 followed by "8080".
   */
  private void writeRequestInt(WriteStream s, int code, int value)
    throws IOException
  {
    CharBuffer cb = new CharBuffer();

    cb.append(value);
    
    int length = cb.length();

    s.write(code);
    s.write(length >> 8);
    s.write(length);
    s.print(cb.getBuffer(), 0, cb.getLength());
  }

  /**
   * Like the string records, except that the payload is written as raw bytes.
   */
  private void writeRequestData(WriteStream os, int code, byte []data,
                                int length)
    throws IOException
  {
    os.write(code);
    os.write(length >> 8);
    os.write(length);
    os.write(data, 0, length);
  }

  /**
   * Token characters plus space, '=' and ','. parseCookie reads it only for characters below 0x80.
   */
  private static final boolean []VALUE;
  
  static {
    VALUE = new boolean[256];
    System.arraycopy(AbstractHttpRequest.TOKEN, 0, VALUE, 0,
                     AbstractHttpRequest.TOKEN.length);

    VALUE[' '] = true;
    VALUE['='] = true;
    VALUE[','] = true;
  }
}
