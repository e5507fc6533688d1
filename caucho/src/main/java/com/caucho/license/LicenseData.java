/*
 * Mutable, serializable holder for a license's fields that can write them out as a caucho-license
 * XML element. Each setter except setAmazon stores its value and then calls invalidate, an empty
 * hook that subclasses can override to react to changes. writeXML prints the element either as raw
 * markup or with its angle brackets entity-escaped; every child element goes through xmlValueOut,
 * which escapes the value and can append an XML comment, such as a readable GMT date beside each
 * date field.
 */
package com.caucho.license;

import com.caucho.util.L10N;
import com.caucho.util.QDate;
import com.caucho.vfs.WriteStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * A license describes the customer's license and provides the XML
 * encoding for the license.
 */
public class LicenseData implements License, Serializable {
  private static final L10N L = new L10N(LicenseData.class);

  private String _id;

  private String _customer;

  private int _serverCount;
  private int _personalCount;
  private int _webCount;
  private int _quercusCount;
  private int _clusterCount;
  private int _adminCount;
  private int _messageCount;
  private int _cacheCount;

  /**
   * Core limit used when neither a setter nor the copy constructor supplies one.
   */
  private int _maxCoreCount = 2;

  private String _type = "";

  private long _issueDate;
  private long _expireDate;
  private long _versionExpireDate;

  private String _signature = "";
  private String _signature31 = "";

  /**
   * Sentinel meaning no server timeout; setServerTimeout maps any value of zero or below back to
   * it, and isServerTimeout compares against it.
   */
  private long _serverTimeout = 4611686018427387000L;
  
  /**
   * Not part of the License interface, not copied by the copy constructor and not written to XML.
   */
  private boolean _isAmazon;

  public LicenseData() {
  }

  /**
   * Copies the interface's values through the setters, so invalidate runs once per field; admin,
   * cache, message and Quercus counts are not copied and stay zero.
   */
  public LicenseData(License license) {
    setId(license.getId());
    setCustomer(license.getCustomer());
    setType(license.getType());
    setServerCount(license.getServerCount());
    setPersonalCount(license.getPersonalCount());
    setWebCount(license.getWebCount());
    setClusterCount(license.getClusterCount());
    setMaxCoreCount(license.getMaxCoreCount());
    setIssueDate(license.getIssueDate());
    setExpireDate(license.getExpireDate());
    setVersionExpireDate(license.getVersionExpireDate());
    setServerTimeout(license.getServerTimeout());
    setSignature(license.getSignature());
    setSignature31(license.getSignature31());
  }

  final public void setId(String id)
  {
    _id = id;
    
    invalidate();
  }
  
  final public String getId()
  {
    return _id;
  }
  
  final public void setAmazon(boolean isAmazon)
  {
    _isAmazon = isAmazon;
  }
  
  final public boolean isAmazon()
  {
    return _isAmazon;
  }

  final public void setCustomer(String customer) {
    _customer = customer;

    invalidate();
  }

  final public String getCustomer() {
    return _customer;
  }

  final public void setType(String type) {
    _type = type;

    invalidate();
  }

  final public String getType() {
    return _type;
  }

  final public void setPersonalCount(int count) {
    _personalCount = count;

    invalidate();
  }

  final public int getPersonalCount() {
    return _personalCount;
  }

  final public void setServerCount(int count) {
    _serverCount = count;

    invalidate();
  }

  final public int getServerCount() {
    return _serverCount;
  }

  final public void setWebCount(int count) {
    _webCount = count;

    invalidate();
  }

  final public int getWebCount() {
    return _webCount;
  }

  final public void setClusterCount(int count) {
    _clusterCount = count;

    invalidate();
  }

  final public int getClusterCount() {
    return _clusterCount;
  }

  final public void setAdminCount(int count) {
    _adminCount = count;

    invalidate();
  }

  final public int getAdminCount() {
    return _adminCount;
  }

  final public void setCacheCount(int count) {
    _cacheCount = count;

    invalidate();
  }

  final public int getCacheCount() {
    return _cacheCount;
  }

  final public void setMessageCount(int count) {
    _messageCount = count;

    invalidate();
  }

  final public int getMessageCount() {
    return _messageCount;
  }

  final public void setQuercusCount(int count) {
    _quercusCount = count;

    invalidate();
  }

  final public int getQuercusCount() {
    return _quercusCount;
  }

  final public void setMaxCoreCount(int count) {
    _maxCoreCount = count;

    invalidate();
  }

  final public int getMaxCoreCount() {
    return _maxCoreCount;
  }

  final public void setIssueDate(long issueDate) {
    _issueDate = issueDate;

    invalidate();
  }

  final public long getIssueDate() {
    return _issueDate;
  }

  final public void setExpireDate(long expireDate) {
    _expireDate = expireDate;

    invalidate();
  }

  final public long getExpireDate() {
    return _expireDate;
  }

  final public void setVersionExpireDate(long expireDate) {
    _versionExpireDate = expireDate;

    invalidate();
  }

  final public long getVersionExpireDate() {
    return _versionExpireDate;
  }

  final public void setSignature(String signature) {
    _signature = signature;
    invalidate();
  }

  final public String getSignature() {
    return _signature;
  }

  final public void setSignature31(String signature) {
    _signature31 = signature;
    invalidate();
  }

  final public String getSignature31() {
    return _signature31;
  }

  final public void setServerTimeout(long serverTimeout) {
    // For example 0 or -5 both store the sentinel, so isServerTimeout then reports false; any
    // positive value is kept as given.
    _serverTimeout = serverTimeout > 0 ? serverTimeout : 4611686018427387000L;

    invalidate();
  }

  final public long getServerTimeout() {
    return _serverTimeout;
  }

  final public boolean isServerTimeout() {
    return _serverTimeout != 4611686018427387000L;
  }

  /**
   * Empty hook called after each field change; a subclass can override it to discard anything
   * computed from the old values.
   */
  protected void invalidate() {
  }

  public void writeXML(WriteStream out, boolean escape)
    throws IOException
  {
    // Only the signature31 value is written; the _signature field does not appear in the XML.
    writeXML(out, escape, _signature31);
  }

  private void writeXML(WriteStream out,
                        boolean isEscape,
                        String signature)
    throws IOException
  {
    // With escaping on, even the outer tags come out as entities such as &lt;caucho-license&gt;,
    // so the element can be embedded as text inside another XML or HTML document.
    String lt, gt;

    if (isEscape) {
      lt = "&lt;";
      gt = "&gt;";
    }
    else {
      lt = "<";
      gt = ">";
    }

    out.print(lt);
    out.print("caucho-license");
    out.println(gt);

    xmlValueOut(out, isEscape, "id", getId());
    xmlValueOut(out, isEscape, "type", getType());
    xmlValueOut(out, isEscape, "customer", getCustomer());
    xmlValueOut(out, isEscape, "server-count", String.valueOf(getServerCount()));

    // Personal count and the optional counts below are written only when positive, while
    // server-count and max-core-count are written even when zero.
    if (_personalCount > 0)
      xmlValueOut(out, isEscape, "personal-count", String.valueOf(getPersonalCount()));
    
    xmlValueOut(out, isEscape, "max-core-count", String.valueOf(_maxCoreCount));

    // Each date is printed as its raw long value, with a readable comment from formatDateAsComment
    // after the closing tag.
    xmlValueOut(out, isEscape, "issue-date", String.valueOf(_issueDate),
                formatDateAsComment(_issueDate));
    xmlValueOut(out, isEscape, "expire-date", String.valueOf(_expireDate),
                formatDateAsComment(_expireDate));
    xmlValueOut(out, isEscape, "version-expire-date",
                String.valueOf(_versionExpireDate),
                formatDateAsComment(_versionExpireDate));

    // Written only when a real timeout was set, that is when the field differs from the sentinel.
    if (isServerTimeout()) {
      xmlValueOut(out, isEscape, "server-timeout", String.valueOf(_serverTimeout));
    }

    // These counts use the Object overload, which converts the int with String.valueOf and adds no
    // comment.
    if (getWebCount() > 0)
      xmlValueOut(out, isEscape, "web-count", getWebCount());

    if (getClusterCount() > 0)
      xmlValueOut(out, isEscape, "cluster-count", getClusterCount());

    if (getAdminCount() > 0)
      xmlValueOut(out, isEscape, "admin-count", getAdminCount());
    
    if (getCacheCount() > 0)
      xmlValueOut(out, isEscape, "cache-count", getCacheCount());
    
    if (getMessageCount() > 0)
      xmlValueOut(out, isEscape, "message-count", getMessageCount());

    if (getQuercusCount() > 0)
      xmlValueOut(out, isEscape, "quercus-count", getQuercusCount());

    xmlValueOut(out, isEscape, "signature31", signature);

    out.print(lt);
    out.print("/caucho-license");
    out.println(gt);
  }

  private String formatDateAsComment(long date)
  {
    // Dates at or above the sentinel print as "forever" instead of being formatted; any other date
    // is formatted in GMT as year-month-day.
    if (date >= 4611686018427387000L)
      return "forever";
    else
      return QDate.formatGMT(date, "%Y-%m-%d");
  }

  private void xmlValueOut(WriteStream out, boolean isEscape,
                           String name, Object value)
    throws IOException
  {
    // Values passed through this overload get no trailing comment; a null becomes the string
    // "null" via String.valueOf rather than reaching the null check.
    xmlValueOut(out, isEscape, name, String.valueOf(value), null);
  }

  private void xmlValueOut(WriteStream out, boolean isEscape,
                           String name,
                           String value,
                           String comment)
    throws IOException
  {
    // amp is used only in the value loop, while lt and gt also frame the tags and the trailing
    // comment.
    String lt, gt, amp;

    if (isEscape) {
      lt = "&lt;";
      gt = "&gt;";
      amp = "&amp;";
    }
    else {
      lt = "<";
      gt = ">";
      amp = "&";
    }

    out.print("  ");
    out.print(lt);
    out.print(name);
    out.print(gt);

    // The opening tag is already printed when this throws, so a null value leaves a partial
    // element in the stream.
    if (value == null) {
      throw new NullPointerException(L.l("unexpected null value for '{0}'",
                                         name));
    }

    // Escapes &, < and > for XML. With escape set the ampersand is itself escaped, so '<' becomes
    // "&amp;lt;".
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);

      switch (ch) {
      case '&':
        out.print(amp);
        out.print("amp;");
        break;

      case '<':
        out.print(amp);
        out.print("lt;");
        break;

      case '>':
        out.print(amp);
        out.print("gt;");
        break;

      default:
        out.print(ch);
        break;
      }
    }

    out.print(lt);
    out.print("/");
    out.print(name);
    out.print(gt);

    // The comment goes after the closing tag on the same line, with its markers escaped the same
    // way as the tags.
    if (comment != null) {
      out.print(" ");
      out.print(lt);
      out.print("!-- ");
      out.print(comment);
      out.print(" --");
      out.print(gt);
    }

    out.println();
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName() + "[" + "]");
  }
}
