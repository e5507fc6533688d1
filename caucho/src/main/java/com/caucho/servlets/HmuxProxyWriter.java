/*
 * Serializes a servlet request into HMUX request records on a WriteStream. Each record is a code
 * byte, a two-byte length, then the text. writeRequestHeaders sends, in order: the URI, a fixed
 * 'u' value, host:port, the port, the remote host and address, the method, query, protocol, an
 * optional secure marker, and the headers. writeRequestComplete writes the lone 'Q' that ends the
 * request, so it comes after the headers. The session prefixes set on the instance decide how a
 * URL session id is put back into the URI.
 */
package com.caucho.servlets;

import com.caucho.server.http.AbstractHttpRequest;
import com.caucho.server.http.CauchoRequest;
import com.caucho.util.CharBuffer;
import com.caucho.util.CharSegment;
import com.caucho.util.L10N;
import com.caucho.vfs.WriteStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Writes the request headers for the HMUX stream.
 */
public class HmuxProxyWriter {
  private static final Logger log
    = Logger.getLogger(HmuxProxyWriter.class.getName());
  
  private static final L10N L = new L10N(HmuxProxyWriter.class);
  private String _sessionPrefix;
  private String _altSessionPrefix;

  /**
   * Set the session prefix.
   */
  public void setSessionPrefix(String prefix)
  {
    _sessionPrefix = prefix;
  }

  /**
   * Set the alternate session prefix.
   */
  public void setAltSessionPrefix(String prefix)
  {
    _altSessionPrefix = prefix;
  }
  
  /**
   * Writes the URI, server, remote, method, query, protocol and
   * header fields of the request as HMUX codes.
   */
  public void writeRequestHeaders(HttpServletRequest httpReq,
                                  WriteStream ws)
    throws ServletException, IOException
  {
    String dbgId = toString();
    
    CauchoRequest req = null;
    AbstractHttpRequest xReq = null;
    
    // For the container's own request type, the page URI is used, and header pairs can be copied
    // straight from the request's internal buffers.
    if (httpReq instanceof CauchoRequest) {
      req = (CauchoRequest) httpReq;
      xReq = req.getAbstractHttpRequest();
    }

    CharBuffer cb = new CharBuffer();

    String uri;
    String queryString;
    
    if (req != null) {
      uri = req.getPageURI();
      queryString = req.getPageQueryString();
    }
    else {
      // For another container's request inside an include, the include attributes give the
      // included URI and query instead of the outer request's values.
      uri = (String) httpReq.getAttribute("javax.servlet.include.request_uri");
      if (uri != null)
	queryString = (String) httpReq.getAttribute("javax.servlet.include.query_string");
      else {
	uri = httpReq.getRequestURI();
        queryString = httpReq.getQueryString();
      }
    }

    // A URL-encoded session id is put back into the host's page URI: before the URI when an
    // alternate prefix is set, otherwise after it, following the session prefix. Another
    // container's request URI still carries it.
    if (req != null && httpReq.isRequestedSessionIdFromURL()) {
      if (_altSessionPrefix != null) {
	cb.clear();
	cb.append(_altSessionPrefix);
	cb.append(httpReq.getRequestedSessionId());
	cb.append(uri);
	
	writeRequestString(ws, 'U', cb.getBuffer(), 0, cb.getLength());
      }
      else {
	cb.clear();
	cb.append(uri);
	cb.append(_sessionPrefix);
	cb.append(httpReq.getRequestedSessionId());
	
	writeRequestString(ws, 'U', cb.getBuffer(), 0, cb.getLength());
      }
    }
    else
      writeRequestString(ws, 'U', uri);
    
    if (log.isLoggable(Level.FINER))
      log.finer(dbgId + "URL " + uri);

    writeRequestString(ws, 'u', "Resin");

    cb.clear();
    cb.append(httpReq.getServerName());
    // A server name equal to "admin.resin", in any case, is refused before the host record is
    // written. The caller gets an IllegalStateException and a warning is logged.
    if (cb.equalsIgnoreCase("admin.resin")) {
      log.warning(L.l("management service attempt through load balancer from ip {0}",
                      httpReq.getRemoteAddr()));

      throw new IllegalStateException(L.l("illegal host {0}", cb));
    }

    // The 'v' record carries "name:port", for example "example.com:8080". The 'g' record carries
    // the port alone as decimal text.
    cb.append(':');
    cb.append(httpReq.getServerPort());

    writeRequestString(ws, 'v', cb.getBuffer(), 0, cb.getLength());
    writeRequestInt(ws, 'g', httpReq.getServerPort());

    writeRequestString(ws, 'h', httpReq.getRemoteHost());
    writeRequestString(ws, 'i', httpReq.getRemoteAddr());

    writeRequestString(ws, 'm', httpReq.getMethod());

    writeRequestString(ws, 'e', queryString);
    writeRequestString(ws, 'c', httpReq.getProtocol());

    // An empty 'r' record marks a secure request. For plain requests the record is left out.
    if (httpReq.isSecure())
      writeRequestString(ws, 'r', "");

    int headerSize;

    // A negative header count falls back to the generic header enumeration below.
    if (xReq != null && (headerSize = xReq.getHeaderSize()) >= 0) {
      for (int i = 0; i < headerSize; i++) {
        CharSegment name = xReq.getHeaderKey(i);
        CharSegment value = xReq.getHeaderValue(i);

        // Connection headers are skipped on this path only. The enumeration path forwards every
        // header.
        if (name.matchesIgnoreCase("Connection")) {
          continue;
	}

        // Each header becomes an 'H' record for the name, followed by an 'S' record for the value.
        writeRequestString(ws, 'H',
                           name.getBuffer(), name.getOffset(), name.getLength());
        writeRequestString(ws, 'S',
                           value.getBuffer(), value.getOffset(), value.getLength());
        
        if (log.isLoggable(Level.FINEST)) {
          log.finest(dbgId + name + ": " + value);
	}
      }
    }
    else {
      Enumeration iter = httpReq.getHeaderNames();
      while (iter.hasMoreElements()) {
        String name = (String) iter.nextElement();
        String value = httpReq.getHeader(name);
      
        writeRequestString(ws, 'H', name);
        writeRequestString(ws, 'S', value);

        if (log.isLoggable(Level.FINEST))
          log.finest(dbgId + name + ": " + value);
      }
    }
  }

  /**
   * A null string is written as a record of length zero, so a missing query or host still takes
   * its slot.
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

  /**
   * Marks the end of the request.
   */
  public void writeRequestComplete(HttpServletRequest req,
                                   WriteStream ws)
    throws ServletException, IOException
  {
    // The single 'Q' byte, with no length, ends the request.
    ws.write('Q');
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
}
