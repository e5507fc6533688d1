/*
 * Gathers licenses from directories: each directory is read once, and its ".license" files are
 * parsed in name order into LicenseImpl objects. A file that fails to parse becomes an error line.
 * Counts, validation and the management wrappers use only licenses whose isValid holds at the time
 * of the call. getDescription lists every parsed license and every error. Reading directories and
 * reading the lists are synchronized on the store.
 */
package com.caucho.license;

import com.caucho.config.ConfigException;
import com.caucho.util.L10N;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The license files of the license directories.
 */
public class ProLicenseStore
{
  private static final Logger log
    = Logger.getLogger(ProLicenseStore.class.getName());
  private static final L10N L = new L10N(ProLicenseStore.class);

  /**
   * Kept in the order added. The first is the default license directory.
   */
  private final ArrayList<File> _directories = new ArrayList<File>();
  private final ArrayList<LicenseImpl> _licenses = new ArrayList<LicenseImpl>();
  /**
   * One line per unreadable file, shown in getDescription.
   */
  private final ArrayList<String> _errors = new ArrayList<String>();

  /**
   * When set, this overrides the first searched directory as the license directory.
   */
  private File _licenseDirectory;

  public void init(File []searchPath)
    throws ConfigException, IOException
  {
    for (File dir : searchPath)
      addLicenseDirectory(dir);
  }

  /**
   * Reads each license file of the directory. A file that cannot be read is
   * reported and does not stop the others.
   */
  public synchronized void addLicenseDirectory(File dir)
    throws ConfigException, IOException
  {
    // A directory already added, by File equality, is skipped, so its files are not loaded twice.
    if (_directories.contains(dir))
      return;

    _directories.add(dir);

    // listFiles returns null when the path is not a readable directory. Such a directory stays
    // recorded but adds no licenses.
    File []files = dir.listFiles();

    if (files == null)
      return;

    // Sorting by path makes the load order, and so the description order, the same on each run.
    Arrays.sort(files);

    for (File file : files) {
      // The suffix match is case-sensitive.
      if (! file.getName().endsWith(".license"))
        continue;

      // Any exception from parsing is caught, so one bad file does not stop the rest.
      try {
        _licenses.add(new LicenseImpl(file));
      } catch (Exception e) {
        log.log(Level.FINER, e.toString(), e);

        _errors.add(L.l("{0} -- cannot be read: {1}", file.getName(), e.getMessage()));
      }
    }
  }

  public void setLicenseDirectory(File dir)
  {
    _licenseDirectory = dir;
  }

  public File getLicenseDirectory()
  {
    // With no explicit directory, the first directory searched is used. With neither, the result
    // is null.
    if (_licenseDirectory == null && _directories.size() > 0)
      return _directories.get(0);

    return _licenseDirectory;
  }

  public int getProfessionalCount()
  {
    int count = 0;

    // Sums over a copy of the valid licenses taken under the lock.
    for (LicenseImpl license : getLicenseImpls())
      count += license.getProfessionalCount();

    return count;
  }

  public int getPersonalCount()
  {
    int count = 0;

    for (LicenseImpl license : getLicenseImpls())
      count += license.getPersonalCount();

    return count;
  }

  /**
   * Throws a ConfigException when the valid licenses do not reach the levels.
   */
  public void validate(int professional, int personal)
    throws ConfigException
  {
    // E.g. professional=2 with one valid license counting 1 throws "2 valid professional licenses
    // are required and 1 are available", followed by the description.
    if (getProfessionalCount() < professional)
      throw new ConfigException(L.l("{0} valid professional licenses are required and {1} are available.\n{2}",
                                    professional, getProfessionalCount(),
                                    getDescription()));

    if (getPersonalCount() < personal)
      throw new ConfigException(L.l("{0} valid personal licenses are required and {1} are available.\n{2}",
                                    personal, getPersonalCount(),
                                    getDescription()));
  }

  /**
   * Logs the licenses and returns the logged message.
   */
  public String doLogging()
  {
    String message = getDescription();

    // Any valid professional or personal count logs at info; otherwise the message is a warning.
    if (getProfessionalCount() > 0 || getPersonalCount() > 0)
      log.info(message);
    else
      log.warning(message);

    return message;
  }

  /**
   * Describes each license file and why it is not valid.
   */
  public synchronized String getDescription()
  {
    StringBuilder sb = new StringBuilder();

    for (LicenseImpl license : _licenses)
      sb.append("  ").append(license.getDescription()).append('\n');

    for (String error : _errors)
      sb.append("  ").append(error).append('\n');

    // With no licenses and no errors, the message names the searched directories.
    if (sb.length() == 0)
      return L.l("  no license files found in {0}\n", _directories);

    return sb.toString();
  }

  public Collection<LicenseWrapper> getLicenses()
  {
    ArrayList<LicenseWrapper> licenses = new ArrayList<LicenseWrapper>();

    for (LicenseImpl license : getLicenseImpls())
      licenses.add(new LicenseWrapper(license));

    return licenses;
  }

  public Collection<License> getLicenseList()
  {
    // A fresh list of the valid licenses, which the caller may change.
    return new ArrayList<License>(getLicenseImpls());
  }

  /**
   * Returns the valid licenses.
   */
  private synchronized ArrayList<LicenseImpl> getLicenseImpls()
  {
    ArrayList<LicenseImpl> licenses = new ArrayList<LicenseImpl>();

    for (LicenseImpl license : _licenses) {
      // Validity is checked on each call, so a license that expires drops out of later counts.
      if (license.isValid())
        licenses.add(license);
    }

    return licenses;
  }
}
