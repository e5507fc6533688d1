/*
 * Launches main in a child JVM with the test's class path and a temporary root directory, then
 * reads its exit status and combined output. One test covers license folders whose files are
 * unsigned, unreadable or absent. The other covers a numeric option given a value that is not a
 * number.
 */
package com.caucho.server.resin;

import static org.junit.Assert.*;

import com.caucho.license.LicenseData;
import com.caucho.vfs.WriteStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's start, run as users run it: a JVM with Resin's main.
 */
public class StartTest
{
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private static void write(File file, String text)
    throws Exception
  {
    FileOutputStream os = new FileOutputStream(file);
    os.write(text.getBytes("UTF-8"));
    os.close();
  }

  /**
   * Runs main with the settings; the exit status and what it printed.
   */
  private Object []start(String ...args)
    throws Exception
  {
    // Uses the running test's Java and class path, so the child loads the same classes.
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    // Six fixed entries precede the caller's arguments: java, -cp, the class path, the main class,
    // and the root directory option with its value.
    String []command = new String[args.length + 6];
    command[0] = java;
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = Resin.class.getName();
    command[4] = "-root-directory";
    command[5] = _tmp.getRoot().getPath();
    System.arraycopy(args, 0, command, 6, args.length);

    // Errors are merged into standard output, so one read loop captures everything; reading to the
    // end before waitFor also keeps the child from blocking on a full pipe.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    InputStream is = process.getInputStream();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte []buffer = new byte[4096];
    int len;

    while ((len = is.read(buffer)) > 0) {
      bos.write(buffer, 0, len);
    }

    // Index 0 is the exit status boxed as an Integer, index 1 the output decoded as UTF-8.
    return new Object[] { process.waitFor(), bos.toString("UTF-8") };
  }

  @Test
  public void startEndsAtTheLicence()
    throws Exception
  {
    File dir = _tmp.newFolder("licenses");
    LicenseData data = new LicenseData();
    data.setId("L-1");
    data.setType("professional");
    // 100 days ahead: 100 * 24 * 3600 * 1000 ms, where the long literal keeps the product of about
    // 8.6 billion from overflowing int.
    data.setExpireDate(System.currentTimeMillis() + 100 * 24 * 3600 * 1000L);
    WriteStream out = new WriteStream(new FileOutputStream(new File(dir, "unsigned.license")));
    data.writeXML(out, false);
    out.close();
    write(new File(dir, "broken.license"), "not xml");

    Object []result = start("-server", "a", "-license-directory", dir.getPath());
    String output = (String) result[1];

    // Passing the output as the message shows what the child printed when a check fails.
    assertEquals(output, 1, result[0]);
    assertTrue(output, output.contains("1 valid professional licenses are required and 0"));
    assertTrue(output, output.contains("unsigned.license -- "));
    assertTrue(output, output.contains("broken.license -- cannot be read"));

    // An empty folder yields a different message than a folder of files that fail.
    result = start("-server", "a", "-license-directory", _tmp.newFolder("empty").getPath());
    output = (String) result[1];

    assertEquals(output, 1, result[0]);
    assertTrue(output, output.contains("no license files found"));
  }

  @Test
  public void settingThatIsNotANumberIsTold()
    throws Exception
  {
    Object []result = start("-server", "a", "-port", "68x0");
    String output = (String) result[1];

    assertEquals(output, 1, result[0]);
    // The trimmed output must be exactly this message, so nothing else may be printed.
    assertEquals("'-port' needs a number, not '68x0'", output.trim());
  }
}
