/*
 * Reads a license from XML into the inherited license fields, checks its SHA1withDSA signature
 * against a built-in public key, and counts it as valid only if the signature holds and the
 * version-expire date, the expire date and the server timeout have not passed. Signing and
 * checking both build an identity byte string from the same fields. If signature31 is missing or
 * empty, the older concatenated identity is checked against the signature field; otherwise the
 * comma-separated identity is checked against signature31. A passing check is cached in
 * _isSignatureValid until readXML or testSetVersionDate calls invalidate. Static state shared by
 * all instances holds the public key, the decode table, the cached version date and the time the
 * class loaded.
 */
package com.caucho.license;

import com.caucho.VersionFactory;
import com.caucho.config.Config;
import com.caucho.config.ConfigException;
import com.caucho.config.program.ConfigProgram;
import com.caucho.util.Base64;
import com.caucho.util.CharBuffer;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;
import com.caucho.util.QDate;
import com.caucho.vfs.IOExceptionWrapper;
import com.caucho.vfs.NullPath;
import com.caucho.vfs.ReadStream;
import com.caucho.vfs.Vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Resin Professional/Commercial License file.

 * The signature calculation is a dss signature that uses the private key
 * to generate a public signature.  The resin installed will have the public
 * key to verify the license-data.
 */
@SuppressWarnings("serial")
public final class LicenseImpl extends LicenseData {
  protected static final Logger log 
    = Logger.getLogger(LicenseImpl.class.getName());

  static final L10N L = new L10N(LicenseImpl.class);

  /**
   * Signing and checking must use the same algorithm, so sign, oldSign and both branches of
   * isSignatureValid depend on this one value.
   */
  private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";
  static final String KEY_ALGORITHM = "DSA";

  /**
   * Base64 of an X.509-encoded key, turned into _publicKey once in the static initializer.
   */
  private static final String _publicKeyEncoded =
      "MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9E"
    + "AMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f"
    + "6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv"
    + "8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtc"
    + "NrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwky"
    + "jMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/h"
    + "WuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAORK0EjOqBtRn1EJh8WFl/MoTmAl"
    + "GEGFgOor+lnvz5FhJGU6uMrgkhzXBwhyJGIG2yamKGlf51h9/zvXpD3OQmmFb1QT"
    + "ir+n4NaxEnfmhKzX8r0DVsFqZAQcNOVqB7m4umvoxIbqzyh1xs9WieVg1n0uASJl"
    + "XYYqMCiiYN3Sts3e";

  /**
   * Assigned in the finally block so the final field is set even when decoding fails, in which
   * case it stays null.
   */
  private static final PublicKey _publicKey;
  
  /**
   * Zero means the version date has not been parsed yet, or parsing failed, and
   * getResinVersionDate then tries again.
   */
  private static long _resinVersionDate;
  /**
   * Set when the class initializes; the server timeout is measured from this moment.
   */
  private static long _serverStartTime = CurrentTime.getCurrentTime();

  /**
   * Set only by the file constructor; when it is null, getDescription names the license by '#' and
   * its id instead.
   */
  private File _path;

  /**
   * Only a true value short-circuits isSignatureValid, so a false value makes the next call run
   * the DSA check again.
   */
  private boolean _isSignatureValid = false;

  /**
   * When nonzero, replaces the runtime version date and is appended to both identities, so it is
   * covered by the signature.
   */
  private long _testResinVersionDate;

  /**
   * Set only when isValid catches a ConfigException; a later successful check does not clear it.
   */
  private String _errorMessage;

  /**
   * Maps a character code from 0 to 255 to its 6-bit value for oldBase64Decode; any character the
   * initializer does not assign maps to 0.
   */
  static int []_decode;
  
  static {
    PublicKey publicKey = null;
    
    try {
      // A decoding failure is printed instead of thrown so the class still loads.
      publicKey = deserializePublicKey(_publicKeyEncoded);
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      _publicKey = publicKey;
    }

    // Example: 'A' maps to 0, 'a' to 26, '0' to 52, '+' to 62 and '/' to 63.
    _decode = new int[256];
    
    for (int i = 'A'; i <= 'Z'; i++)
      _decode[i] = i - 'A';
    
    for (int i = 'a'; i <= 'z'; i++)
      _decode[i] = i - 'a' + 26;
    
    for (int i = '0'; i <= '9'; i++)
      _decode[i] = i - '0' + 52;
    
    _decode['+'] = 62;
    _decode['/'] = 63;

    // pad
    _decode['='] = 0;
  }

  public LicenseImpl() {
  }

  public LicenseImpl(File file)
    throws IOException
  {
    // The path is stored before reading so that signature errors can name the file.
    _path = file;

    FileInputStream fis = new FileInputStream(file);
    
    try {
      ReadStream is = Vfs.openRead(fis);
      // Gives the stream the file's name as its path.
      is.setPath(new NullPath(file.toString()));

      readXML(is);
    } finally {
      // Closed in finally, so the file handle is released even if the configuration fails.
      fis.close();
    }
  }

  public File getPath()
  {
    return _path;
  }
  
  /**
   * Returns the basic profile count.
   */
  public int getBasicCount()
  {
    // Returns the same value as getProfessionalCount, so the two profile counts always match.
    return getServerCount();
  }

  /**
   * Returns the professional profile count.
   */
  public int getProfessionalCount()
  {
    return getServerCount();
  }

  public void addBuilderProgram(ConfigProgram pgm)
  {
  }

  protected final void invalidate()
  {
    // Forces the next isSignatureValid call to check again; called before signed fields change.
    _isSignatureValid = false;
  }

  /**
   * The identity used for signature.
   */
  private byte []getIdentity()
  {
    // Fields are joined in a fixed order, and sign and isSignatureValid both depend on this exact
    // string, so reordering or adding a field breaks every existing signature31. The
    // server-timeout slot stays empty when no timeout is set, but its comma is kept. The counts at
    // the end appear only when they are positive; for example, a web count of 3 with all other
    // counts at zero adds just ",web=3".
    StringBuffer buf = new StringBuffer(128);

    buf.append(getId());
    buf.append(',');
    
    buf.append(getType());
    buf.append(',');

    buf.append(getCustomer());
    buf.append(',');

    buf.append(getProfessionalCount());
    buf.append(',');

    buf.append(getMaxCoreCount());
    buf.append(',');

    buf.append(getIssueDate());
    buf.append(',');

    buf.append(getExpireDate());
    buf.append(',');

    buf.append(getVersionExpireDate());
    buf.append(',');

    if (isServerTimeout()) {
      buf.append(getServerTimeout());
    }
    buf.append(',');

    if (_testResinVersionDate != 0) 
      buf.append(_testResinVersionDate);

    if (isAmazon()) {
      buf.append(",amazon");
    }

    if (getWebCount() > 0) {
      buf.append(",web=" + getWebCount());
    }

    if (getClusterCount() > 0) {
      buf.append(",cluster=" + getClusterCount());
    }

    if (getAdminCount() > 0) {
      buf.append(",admin=" + getAdminCount());
    }

    if (getCacheCount() > 0) {
      buf.append(",cache=" + getCacheCount());
    }
    
    if (getMessageCount() > 0) {
      buf.append(",message=" + getMessageCount());
    }
    
    if (getQuercusCount() > 0) {
      buf.append(",quercus=" + getQuercusCount());
    }

    // Uses the platform default charset to turn the string into bytes.
    byte []bytes = buf.toString().getBytes();

    return bytes;
  }

  static PublicKey getPublicKey()
  {
    return _publicKey;
  }
  
  /**
   * Returns true if the license is valid.
   */
  public boolean isValid()
  {
    // Checks run in the order signature, version expiry, expiry, timeout, and the first failing
    // check decides the result. A ConfigException from the signature check is logged at FINER and
    // its message is kept for getErrorMessage.
    try {
      if (! isSignatureValid())
        return false;
      else if (isResinVersionExpired()) {
        return false;
      }
      else if (isExpired()) {
        return false;
      }
      else if (! isServerTimedOut()) {
        return true;
      } else
        return false;
    } catch (ConfigException e) {
      log.log(Level.FINER, e.toString(), e);
      _errorMessage = e.getMessage();
      
      return false;
    }
  }

  public String getErrorMessage()
  {
    return _errorMessage;
  }

  /**
   * Returns true if the license signature is valid.
   */
  public boolean isSignatureValid()
  {
    // A cached success skips the costly DSA check.
    if (_isSignatureValid)
      return true;

    try {
      _isSignatureValid = isSignatureValid(getPublicKey());
    } catch (ConfigException ex) {
      // A ConfigException passes through unchanged; any other exception is wrapped with the
      // license path.
      throw ex;
    } catch (Exception ex) {
      throw ConfigException.create(L.l("{0} has an invalid signature: {1}",
                                       _path,
                                       ex.toString()),
                                   ex);
    }


    return _isSignatureValid;
  }

  public boolean isSignatureValid(PublicKey publicKey)
  {
    // A missing or empty signature31 selects the older scheme, which checks the concatenated
    // identity against the signature field; otherwise only signature31 is checked, and the
    // signature field is ignored.
    if (getSignature31() == null || "".equals(getSignature31())) {
      try {
        Signature dsa = Signature.getInstance(SIGNATURE_ALGORITHM);

        dsa.initVerify(publicKey);
        dsa.update(getOldIdentity());

        byte []signatureBytes = stringToBytes(getSignature());

        // Returns false when a signature is well formed but does not match; malformed bytes throw
        // and become a ConfigException.
        return dsa.verify(signatureBytes);

      } catch (Exception ex) {
        throw ConfigException.create(L.l("{0} has an invalid signature: {1}",
                                         _path, ex.toString()),
                                     ex);
      }
    }
    else {
      try {
        Signature dsa = Signature.getInstance(SIGNATURE_ALGORITHM);

        dsa.initVerify(publicKey);
        dsa.update(getIdentity());
        
        return dsa.verify(stringToBytes(getSignature31()));

      } catch (Exception ex) {
        throw ConfigException.create(L.l("{0} has an invalid signature: {1}",
                                         _path, ex.toString()),
                                     ex);
      }

    }
  }

  public boolean isResinVersionExpired()
  {
    // Strictly less than, so a version-expire date equal to the running version date still passes.
    return getVersionExpireDate() < getResinVersionDate();
  }

  public boolean isExpired()
  {
    // Strictly less than, so the license still passes at the exact expire time.
    return getExpireDate() < getCurrentTime();
  }

  public boolean isServerTimedOut()
  {
    // Remaining time of exactly zero still counts as not timed out.
    return getServerTimeoutRemaining() < 0;
  }

  private long getServerTimeoutRemaining()
  {
    if (! isServerTimeout())
      return 4611686018427387000L;

    // Example: a timeout of 3600000 ms with 1000000 ms since class load leaves 2600000 ms.
    long serverActiveTime = getCurrentTime() - getServerStartTime();

    return getServerTimeout() - serverActiveTime;
  }

  public String getDescription()
  {
    // Builds a line in the form name, status, count and type, customer, time remaining. The status
    // and its closing " --" appear only when a check fails, and only the first failing check is
    // reported.
    CharBuffer cb = new CharBuffer();

    String path;

    if (_path != null)
      path = _path.getName();
    else
      path = "#" + getId();

    cb.append(path);
    cb.append(" --");
    
    boolean isError = false;

    try {
      if (! isSignatureValid()) {
        isError = true;
        cb.append(" invalid signature");
      } else if (isResinVersionExpired()) {
        isError = true;
        cb.append(" version expired ");
        cb.append(QDate.formatLocal(getVersionExpireDate(), "%Y-%m-%d"));
      }
      else if (isExpired()) {
        isError = true;
        cb.append(" expired ");
        cb.append(QDate.formatLocal(getExpireDate(), "%Y-%m-%d"));
      }
      else if (isServerTimedOut()) {
        isError = true;
        cb.append(" timeout");
      }
    } catch (ConfigException e) {
      isError = true;
      cb.append(" " + e.getMessage());
    }

    if (isError)
      cb.append(" --");
      
    // Only the first positive count is shown, in the order server, personal, web, cluster, admin,
    // cache, message, quercus.
    if (getServerCount() > 0) {
      cb.append(' ');
      cb.append(getServerCount());
      cb.append(' ');
      cb.append(getType());
      if (getServerCount() == 1)
        cb.append(" server");
      else
        cb.append(" servers");
    }
    else if (getPersonalCount() > 0) {
      cb.append(' ');
      cb.append(getPersonalCount());
      cb.append(" personal ");
      if (getPersonalCount() == 1)
        cb.append(" server");
      else
        cb.append(" servers");
    }
    else if (getWebCount() > 0) {
      cb.append(" ").append(getWebCount()).append(" web");
    }
    else if (getClusterCount() > 0) {
      cb.append(" ").append(getClusterCount()).append(" cluster");
    }
    else if (getAdminCount() > 0) {
      cb.append(" ").append(getAdminCount()).append(" admin");
    }
    else if (getCacheCount() > 0) {
      cb.append(" ").append(getCacheCount()).append(" cache");
    }
    else if (getMessageCount() > 0) {
      cb.append(" ").append(getMessageCount()).append(" message");
    }
    else if (getQuercusCount() > 0) {
      cb.append(" ").append(getQuercusCount()).append(" quercus");
    }
    else {
      cb.append("0 servers");
    }

    cb.append(' ');
    cb.append(getCustomer());

    // Remaining time is shown only for a license that passed all checks and has a timeout.
    if (! isError && isServerTimeout()) {
      long remaining = getServerTimeoutRemaining();

      // Integer division truncates. Example: 9000000 ms gives 2 hours and 30 minutes. 10800001 ms
      // gives 3 hours, which is above 2, so it is rounded up to "4 hours".
      long hours = remaining / (3600 * 1000);
      long minutes = (remaining - hours * (3600L * 1000)) / 60000;

      cb.append(" ");

      if (hours > 2) {
        hours = (remaining  + (3600L * 1000) - 1) / (3600L * 1000);

        cb.append(hours);
        cb.append(" hours");
      }
      else {
        cb.append(hours);
        cb.append(" hours ");
        cb.append(minutes);
        cb.append(" minutes");
      }

      cb.append(" remaining");
    }

    return cb.toString();
  }

  /**
   * Signs the profile with the private key, using the legacy identity.
   */
  public String oldSign(PrivateKey privateKey)
    throws IOException
  {
    try {
      // Writes only the signature field, which is checked only while signature31 is empty.
      Signature dsa = Signature.getInstance(SIGNATURE_ALGORITHM);

      dsa.initSign(privateKey);
      dsa.update(getOldIdentity());
      
      byte []signatureBytes = dsa.sign();
      
      setSignature(bytesToString(signatureBytes));

      return getSignature();
    } catch (Exception ex) {
      throw new IOExceptionWrapper(ex);
    }
  }

  /**
   * Signs the profile with the private key.
   */
  public String sign(PrivateKey privateKey)
    throws IOException
  {
    try {
      // Stores the result in signature31, which makes isSignatureValid use the comma-separated
      // identity.
      Signature dsa = Signature.getInstance(SIGNATURE_ALGORITHM);

      dsa.initSign(privateKey);
      dsa.update(getIdentity());
      
      byte []signatureBytes = dsa.sign();
      
      
      setSignature31(bytesToString(signatureBytes));

      return getSignature31();
    } catch (Exception ex) {
      throw new IOExceptionWrapper(ex);
    }
  }

  /**
   * Reads the license configuration from XML.
   */
  public void readXML(InputStream is)
    throws IOException
  {
    // Clears the cached result first because configuration replaces the signed fields.
    invalidate();

    try {
      // IOException and RuntimeException propagate unchanged; any other exception is wrapped in
      // IOExceptionWrapper.
      new Config().configure(this, is);
    } catch (IOException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IOExceptionWrapper(e);
    }
  }

  public String toString()
  {
    CharBuffer cb = CharBuffer.allocate();

    cb.append("LicenseImpl[");
    cb.append(getDescription());
    cb.append("]");

    return cb.close();
  }

  private static String bytesToString(byte []bytes)
  {
    // Standard base64 through com.caucho.util.Base64; stringToBytes reverses it.
    CharBuffer cb = CharBuffer.allocate();
    Base64.encode(cb, bytes, 0, bytes.length);
    return cb.close();
  }
  
  private static byte []stringToBytes(String s)
  {
    return Base64.decodeToByteArray(s);
  }

  static String serializeKey(Key key)
    throws IOException
  {
    // For standard keys, a public key encodes as X.509 and a private key as PKCS#8, the formats
    // the two deserialize methods expect.
    byte []bytes = key.getEncoded();

    return bytesToString(bytes);
  }

  static PublicKey deserializePublicKey(String s)
    throws IOException
  {
    try {
      byte []bytes = stringToBytes(s);
      
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
      
      KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
      
      return keyFactory.generatePublic(keySpec);
    } catch (Exception ex) {
      throw new IOExceptionWrapper(ex);
    }
  }

  static PrivateKey deserializePrivateKey(String s)
    throws IOException
  {
    try {
      byte []bytes = stringToBytes(s);
      
      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
      
      KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
      
      return keyFactory.generatePrivate(keySpec);
    } catch (Exception ex) {
      throw new IOExceptionWrapper(ex);
    }
  }
  
  private long getCurrentTime()
  {
    return CurrentTime.getCurrentTime();
  }
  
  private long getResinVersionDate()
  {
    // A nonzero test date takes priority over the runtime version date.
    if (_testResinVersionDate != 0)
      return _testResinVersionDate;
    
    if (_resinVersionDate == 0) {
      try {
        // Parsed once and cached in the shared static; a failure is printed and leaves zero, so
        // the parse is tried again on the next call.
        _resinVersionDate = new QDate().parseDate(VersionFactory.getVersionDate());
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    
    return _resinVersionDate;
  }

  private static long getServerStartTime()
  {
    return _serverStartTime;
  }

  /**
   * Identity used for the legacy signature.
   */
  private byte []getOldIdentity()
  {
    // Fields are concatenated with no separators.
    StringBuffer buf = new StringBuffer(128);

    buf.append(getId());
    buf.append(getType());
    buf.append(getCustomer());
    buf.append(getProfessionalCount());
    buf.append(getIssueDate());
    buf.append(getExpireDate());
    buf.append(getVersionExpireDate());
    // no seat-expire

    if (isServerTimeout()) {
      buf.append(getServerTimeout());
    }

    if (_testResinVersionDate != 0) 
      buf.append(_testResinVersionDate);

    // The signed bytes are the result of decoding this text with the custom base64 table, not the
    // text itself.
    byte []bytes = oldStringToBytes(buf.toString());

    return bytes;
  }
  
  private static byte []oldStringToBytes(String s)
  {
    String d = oldBase64Decode(s);

    int l = d.length();

    byte []bytes = new byte[l];

    for (int i = 0; i < l; i++) {
      // Each decoded char holds a value from 0 to 255, so the byte cast loses no bits.
      bytes[i] = (byte) d.charAt(i);
    }

    return bytes;
  }

  /**
   * Decodes the value with the legacy base64 table, skipping whitespace
   * at the start of a group.
   */
  public static String oldBase64Decode(String value)
  {
    // Each group of four characters gives up to three bytes: four 6-bit values form 24 bits, high
    // byte first. Example: "TWFu" gives 19, 22, 5, 46, which forms chunk 0x4D616E and the chars
    // 77, 97, 110.
    CharBuffer cb = new CharBuffer();

    int length = value.length();
    // A final group of fewer than four characters is dropped by this loop bound.
    for (int i = 0; i + 3 < length; i += 4) {
      // The mask keeps the index inside the 256-entry table by dropping the high bits of wider
      // characters.
      int ch0 = value.charAt(i + 0) & 0xff;
      if (ch0 == ' ' || ch0 == '\n' || ch0 == '\r') {
        // Together with the loop's += 4, this moves ahead by one, so the next group starts just
        // after the space or line break.
        i -= 3;
        continue;
      }
      
      int ch1 = value.charAt(i + 1) & 0xff;
      int ch2 = value.charAt(i + 2) & 0xff;
      int ch3 = value.charAt(i + 3) & 0xff;
      
      int chunk
        = ((_decode[ch0] << 18)
           + (_decode[ch1] << 12)
           + (_decode[ch2] << 6)
           + (_decode[ch3] << 0));
      
      cb.append((char) (0xff & (chunk >> 16)));
      // An '=' in the third or fourth place drops the byte it pads, so "xx==" gives one byte and
      // "xxx=" gives two.
      if (ch2 != '=')
        cb.append((char) (0xff & (chunk >> 8)));
      if (ch3 != '=')
        cb.append((char) (0xff & chunk));
    }

    return cb.toString();
  }

  public void testSetVersionDate(PrivateKey privateKey,
                                 long versionDate)
    throws IOException
  {
    // Sets a test version date that is part of the signed identity, then signs again into
    // signature31 with the given key.
    invalidate();
    
    _testResinVersionDate = versionDate;
    
    sign(privateKey);
  }
}
