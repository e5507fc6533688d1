/*
 * Tests license handling: LicenseData is written as XML and read back into LicenseImpl, with date,
 * timeout, signing and signature checks. LicenseCheckImpl is tested over directories of license
 * files, and the license health check is tested against a registered license store. Each test runs
 * under a fresh context class loader, restored afterwards, so each has its own license store.
 * data, xml and read make a license, serialize it and parse it back.
 */
package com.caucho.license;

import static org.junit.Assert.*;

import com.caucho.config.ConfigException;
import com.caucho.env.health.HealthCheckResult;
import com.caucho.env.health.HealthStatus;
import com.caucho.jmx.Jmx;
import com.caucho.management.server.LicenseMXBean;
import com.caucho.management.server.LicenseStoreMXBean;
import com.caucho.vfs.WriteStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest
{
  /**
   * One day in milliseconds. The L suffix keeps the product from overflowing int.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private ClassLoader _oldLoader;

  @Before
  public void newEnvironment()
  {
    // the license store is one per environment: each test gets its own
    _oldLoader = Thread.currentThread().getContextClassLoader();
    // A URLClassLoader with no URLs, so classes still load through the old loader while the
    // environment is new.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], _oldLoader));
  }

  @After
  public void oldEnvironment()
  {
    Thread.currentThread().setContextClassLoader(_oldLoader);
  }

  /**
   * A license whose issue date is a day back, with the given expire and version expire times.
   */
  private static LicenseData data(long expire, long versionExpire)
  {
    LicenseData data = new LicenseData();
    data.setId("L-1");
    data.setType("professional");
    // The customer contains &, < and >, so the XML round trip must escape and unescape them.
    data.setCustomer("Example & Co <ops>");
    data.setServerCount(4);
    data.setIssueDate(System.currentTimeMillis() - DAY);
    data.setExpireDate(expire);
    data.setVersionExpireDate(versionExpire);
    return data;
  }

  private static byte []xml(LicenseData data)
    throws Exception
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    WriteStream out = new WriteStream(bos);
    // Writes the license as XML into memory for read to parse back.
    data.writeXML(out, false);
    out.close();
    return bos.toByteArray();
  }

  private static LicenseImpl read(byte []xml)
    throws Exception
  {
    LicenseImpl license = new LicenseImpl();
    license.readXML(new ByteArrayInputStream(xml));
    return license;
  }

  private static KeyPair keyPair()
    throws Exception
  {
    // A fresh 1024-bit DSA key pair, different on every call.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
    generator.initialize(1024);
    return generator.generateKeyPair();
  }

  private void write(File file, byte []data)
    throws Exception
  {
    FileOutputStream os = new FileOutputStream(file);
    os.write(data);
    os.close();
  }

  @Test
  public void directoryWithoutValidLicenseIsRefused()
    throws Exception
  {
    // 1000 days ahead, so these licenses are not expired and only their signatures decide.
    long future = System.currentTimeMillis() + 1000 * DAY;
    File dir = _tmp.newFolder("licenses");
    write(new File(dir, "unsigned.license"), xml(data(future, future)));
    LicenseImpl signed = read(xml(data(future, future)));
    // Signed with a freshly generated key, so the check still reports an invalid signature.
    signed.sign(keyPair().getPrivate());
    write(new File(dir, "signed.license"), xml(signed));
    // Not XML, so reading it fails.
    write(new File(dir, "broken.license"), "not xml".getBytes());
    // Has no .license suffix, so the check must leave it out of the message.
    write(new File(dir, "notes.txt"), "ignored".getBytes());

    // Reads every license file in the directory when constructed.
    LicenseCheckImpl check = new LicenseCheckImpl(dir);

    // No file is valid, so no professional count and no licenses are kept.
    assertEquals(0, check.getProfessionalCount());
    assertTrue(check.getLicenses().isEmpty());

    String message = null;
    try {
      check.requireProfessional(1);
      fail();
    } catch (ConfigException e) {
      message = e.getMessage();
    }

    // The refusal names each license file with its own reason.
    assertTrue(message, message.contains("signed.license -- invalid signature"));
    assertTrue(message, message.contains("unsigned.license -- ")
               && message.contains("has an invalid signature"));
    assertTrue(message, message.contains("broken.license -- cannot be read"));
    assertFalse(message, message.contains("notes.txt"));
    // The refusal message includes the check's logging text.
    assertTrue(message.contains(check.doLogging()));
  }

  @Test
  public void emptyAndMissingDirectoriesAreRefused()
    throws Exception
  {
    // One empty folder and one path that does not exist. Both count as holding no license files.
    File []dirs = { _tmp.newFolder("empty"), new File(_tmp.getRoot(), "missing") };

    LicenseCheckImpl check = new LicenseCheckImpl(dirs);

    try {
      check.requireProfessional(1);
      fail();
    } catch (ConfigException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("no license files found"));
    }
  }

  @Test
  public void xmlRoundTripAndDateRules()
    throws Exception
  {
    long now = System.currentTimeMillis();
    // Expires tomorrow, with the version date far ahead.
    LicenseData data = data(now + DAY, now + 1000 * DAY);
    data.setPersonalCount(2);
    data.setWebCount(3);
    data.setClusterCount(5);
    data.setAdminCount(6);
    data.setCacheCount(7);
    data.setMessageCount(8);
    data.setQuercusCount(9);
    data.setMaxCoreCount(16);
    data.setServerTimeout(3600 * 1000L);
    // Any string round-trips as the signature. It is not checked here.
    data.setSignature31("c2lnbmF0dXJl");

    LicenseImpl license = read(xml(data));

    assertEquals("L-1", license.getId());
    assertEquals("professional", license.getType());
    assertEquals("Example & Co <ops>", license.getCustomer());
    assertEquals(4, license.getServerCount());
    assertEquals(2, license.getPersonalCount());
    assertEquals(3, license.getWebCount());
    assertEquals(5, license.getClusterCount());
    assertEquals(6, license.getAdminCount());
    assertEquals(7, license.getCacheCount());
    assertEquals(8, license.getMessageCount());
    assertEquals(9, license.getQuercusCount());
    assertEquals(16, license.getMaxCoreCount());
    assertEquals(data.getIssueDate(), license.getIssueDate());
    assertEquals(data.getExpireDate(), license.getExpireDate());
    assertEquals(data.getVersionExpireDate(), license.getVersionExpireDate());
    assertEquals(3600 * 1000L, license.getServerTimeout());
    assertEquals("c2lnbmF0dXJl", license.getSignature31());

    // Nothing is expired or timed out, though isValid is not asserted, since the license is
    // unsigned.
    assertFalse(license.isExpired());
    assertFalse(license.isResinVersionExpired());
    assertFalse(license.isServerTimedOut());

    // An expire date in the past marks the license expired, and a past version date marks it
    // version expired.
    assertTrue(read(xml(data(now - DAY, now + 1000 * DAY))).isExpired());
    assertTrue(read(xml(data(now + DAY, now - 1000 * DAY))).isResinVersionExpired());

    // With a 1 ms server timeout and a 5 ms wait before the read, the license reads as timed out
    // and invalid.
    data.setServerTimeout(1);
    Thread.sleep(5);
    LicenseImpl timedOut = read(xml(data));
    assertTrue(timedOut.isServerTimedOut());
    assertFalse(timedOut.isValid());

    // an expired, unsigned license reports the signature first
    String description = read(xml(data(now - DAY, now - DAY))).getDescription();
    assertTrue(description, description.contains("invalid signature"));
    assertFalse(description, description.contains("expired"));
  }

  @Test
  public void signWithKeyFromFile()
    throws Exception
  {
    KeyPair keys = keyPair();
    File keyFile = _tmp.newFile("license-private-key");
    // The private key is written in LicenseSigner's serialized form, and the property points
    // LicenseSigner.getPrivateKey at this file.
    write(keyFile, LicenseSigner.serializeKey(keys.getPrivate()).getBytes());
    System.setProperty("com.caucho.license.privateKeyFile", keyFile.getPath());

    LicenseImpl license = read(xml(data(System.currentTimeMillis() + DAY, Long.MAX_VALUE / 4)));
    license.setServerTimeout(3600 * 1000L);
    // sign stores the signature it returns as signature31.
    String signature = license.sign(LicenseSigner.getPrivateKey());

    assertEquals(signature, license.getSignature31());
    assertTrue(license.isSignatureValid(keys.getPublic()));
    // The signature still verifies after an XML round trip.
    assertTrue(read(xml(license)).isSignatureValid(keys.getPublic()));
    // The signature is valid for this key pair, yet isValid still reports false.
    assertFalse(license.isValid());

    // Changing the server timeout breaks the signature, so the timeout is signed. Changing the
    // customer breaks it too.
    license.setServerTimeout(7200 * 1000L);
    assertFalse(license.isSignatureValid(keys.getPublic()));

    license.setServerTimeout(3600 * 1000L);
    license.setCustomer("Other");
    assertFalse(license.isSignatureValid(keys.getPublic()));
  }

  @Test
  public void healthCheckReadsTheRegisteredStore()
    throws Exception
  {
    // Making a LicenseStoreAdmin over a check of an empty folder registers it as the store that
    // the health check reads.
    new LicenseStoreAdmin(new LicenseCheckImpl(_tmp.newFolder("licenses")));

    // With that store, the health check reports OK.
    assertEquals(HealthStatus.OK, new LicenseHealthCheckImpl().checkHealth().getStatus());
  }

  @Test
  public void healthCheckWarnsBeforeTheExpireDate()
    throws Exception
  {
    long now = System.currentTimeMillis();

    // Expiring in 10 days yields a WARNING that mentions expires.
    HealthCheckResult result = checkLongest(data(now + 10 * DAY, now + 1000 * DAY));
    assertEquals(HealthStatus.WARNING, result.getStatus());
    assertTrue(result.getMessage(), result.getMessage().contains("expires"));

    // An expire date 100 days off is OK, even with the version date only 10 days away.
    assertEquals(HealthStatus.OK, checkLongest(data(now + 100 * DAY, now + 10 * DAY)).getStatus());
  }

  /**
   * Registers a store whose longest license is the given data, then runs the health check against
   * it.
   */
  private HealthCheckResult checkLongest(LicenseData data)
    throws Exception
  {
    final LicenseWrapper license = new LicenseWrapper(read(xml(data)));

    // A store object registered globally under resin:type=LicenseStore, which only returns the
    // wrapped license as its longest.
    Jmx.registerGlobal(new LicenseStoreMXBean() {
        public LicenseMXBean getLongestLicense()
        {
          return license;
        }
      }, "resin:type=LicenseStore");

    return new LicenseHealthCheckImpl().checkHealth();
  }
}
