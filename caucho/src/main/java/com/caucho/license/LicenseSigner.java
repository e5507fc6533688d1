/*
 * Holds one DSA private key per process for license signing. It loads the key on first use from a
 * file with base64 PKCS#8 content, or accepts one set directly, and offers base64 helpers to
 * encode keys and decode public and private keys. getPrivateKey reads the
 * com.caucho.license.privateKeyFile system property first; without it, it tries
 * license-private-key in the current directory and then under the Resin home. A failed load is
 * logged and leaves the key null, so later calls try again.
 */
package com.caucho.license;

import com.caucho.server.util.CauchoSystem;
import com.caucho.util.Base64;
import com.caucho.util.CharBuffer;
import com.caucho.util.L10N;
import com.caucho.vfs.IOExceptionWrapper;
import com.caucho.vfs.Path;
import com.caucho.vfs.ReadStream;
import com.caucho.vfs.Vfs;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resin Professional/Commercial License support.
 *
 * <p>The signature calculation is a dss signature that uses the private key
 * to generate a public signature.  The resin Professional installed will have
 * the public key to verify the profile.
 */
public class LicenseSigner {
  protected static final Logger log 
    = Logger.getLogger(LicenseSigner.class.getName());

  static final L10N L = new L10N(LicenseSigner.class);
  
  /**
   * Null until a load or a setter succeeds; getPrivateKey and the String setter lock on the class.
   */
  private static PrivateKey _privateKey;

  public LicenseSigner()
  {
  }

  public static synchronized PrivateKey getPrivateKey()
  {
    // Once a key is cached, no file is read again, even if the system property changes.
    if (_privateKey == null) {
      Path p = null;
      String file = System.getProperty("com.caucho.license.privateKeyFile");
      if (file == null) {
        log.fine("System property `com.caucho.license.privateKeyFile' not defined");
        
        p = Vfs.lookup("license-private-key");
        
        // Falls back to the Resin home only when the current-directory file is unreadable.
        if (! p.canRead())
          p = CauchoSystem.getResinHome().lookup("license-private-key");
        
        if (! p.canRead()) {
          // When neither location is readable, nothing is loaded and null is returned.
          p = null;
          log.warning("-Dresin.home not defined, cannot look for private key "
                      + "in file $RESIN_HOME/license-private-key");
        }
      } else {
        log.fine("looking for private key in file `" + file + "'");
        // An explicit file is used without a readability check; if it cannot be read, openRead
        // fails and the error is logged.
        p = Vfs.lookup(file);
      }
      
      if (p != null) {
        try {
          ReadStream in = p.openRead();
          
          // getAvailable only sizes the buffer; the loop reads to the end of the stream.
          CharBuffer cb = new CharBuffer(in.getAvailable());
          
          int ch;
          while ((ch = in.read()) >= 0) {
            cb.append((char) ch);
          }
          
          String privateKeyEncoded = cb.toString();
          
          _privateKey = deserializePrivateKey(privateKeyEncoded);
        } catch (Exception ex) {
          // Any read or decode failure is logged at SEVERE and leaves the key null.
          log.log(Level.SEVERE,
                  "unable to read license private key " + p,
                  ex);
        }
      }
    }
    
    return _privateKey;
  }

  public static synchronized void setPrivateKey(String privateKeyEncoded)
    throws IOException
  {
    // A decode failure throws before the assignment, so the previous key stays in place.
    _privateKey = deserializePrivateKey(privateKeyEncoded);
  }
  
  /**
   * Returns the printable version.
   */
  public String toString()
  {
    return "LicenseSigner[]";
  }

  private static String bytesToString(byte []bytes)
  {
    return Base64.encodeFromByteArray(bytes);
  }
  
  private static byte []stringToBytes(String s)
  {
    return Base64.decodeToByteArray(s);
  }

  static String serializeKey(Key key)
    throws IOException
  {
    byte []bytes = key.getEncoded();

    return bytesToString(bytes);
  }

  static PublicKey deserializePublicKey(String s)
    throws IOException
  {
    try {
      byte []bytes = stringToBytes(s);
      
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
      
      // Matches LicenseImpl's KEY_ALGORITHM, so keys decoded here work with its signing.
      KeyFactory keyFactory = KeyFactory.getInstance("DSA");
      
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
      
      KeyFactory keyFactory = KeyFactory.getInstance("DSA");
      
      return keyFactory.generatePrivate(keySpec);
    } catch (Exception ex) {
      throw new IOExceptionWrapper(ex);
    }
  }

  public static void setPrivateKey(PrivateKey privateKey)
  {
    // Passing null clears the cache, so the next getPrivateKey call searches the files again.
    _privateKey = privateKey;
  }
}
