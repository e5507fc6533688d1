/*
 * Front end for license queries that forwards each call to a ProLicenseStore. The store is either
 * passed in or, for the other constructors, looked up in an environment-local slot and created
 * there on first use, so instances made in the same environment reuse that store. The constructors
 * taking a directory or search path then initialize the store with it, and the count, validate,
 * description and directory methods delegate to it.
 */
package com.caucho.license;

import com.caucho.config.ConfigException;
import com.caucho.loader.EnvironmentLocal;
import com.caucho.vfs.Path;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Checks if pro is installed.
 */
public class LicenseCheckImpl implements LicenseCheck
{
  private final static EnvironmentLocal<ProLicenseStore> _licenseStoreLocal
    = new EnvironmentLocal<ProLicenseStore>(); 
  
  private final ProLicenseStore _licenseStore;
  
  public LicenseCheckImpl()
  {
    // Runs while _licenseStore is still null, so getLicenseStore takes the environment-local
    // branch and its result is then fixed in the final field.
    _licenseStore = getLicenseStore();
  }
  
  public LicenseCheckImpl(File licenseDirectory)
    throws ConfigException, IOException
  {
    this();
      
    // init runs on the store obtained from the environment, which other instances in the same
    // environment may also hold.
    _licenseStore.init(new File[] {licenseDirectory});
  }
  
  public LicenseCheckImpl(File []searchPath)
    throws ConfigException, IOException
  {
    this();
      
    _licenseStore.init(searchPath);
  }
  
  /**
   * Uses the given store directly; a null argument leaves the field null, and every call then
   * falls back to the environment-local store.
   */
  public LicenseCheckImpl(ProLicenseStore licenseStore)
  {
    _licenseStore = licenseStore;
  }
  
  public ProLicenseStore getLicenseStore()
  {
    if (_licenseStore != null) {
      return _licenseStore;
    }
    else {
      ProLicenseStore licenseStore = _licenseStoreLocal.get();
      
      // Created lazily and stored, so later lookups in this environment return the same instance.
      if (licenseStore == null) {
        licenseStore = new ProLicenseStore();
        
        _licenseStoreLocal.set(licenseStore);
      }

      return licenseStore;
    }
  }

  public int getProfessionalCount()
    throws ConfigException, IOException
  {
    return getLicenseStore().getProfessionalCount();
  }
  
  public int getPersonalCount()
    throws ConfigException, IOException
  {
    return getLicenseStore().getPersonalCount();
  }

  /**
   * Validates that the professional license count is available.
   */
  public final void requireProfessional(int level)
    throws ConfigException, IOException
  {
    // Passes the level as the professional requirement and zero for personal, the reverse of
    // requirePersonal.
    getLicenseStore().validate(level, 0);
  }

  /**
   * Validates that the personal license count is available.
   */
  public final void requirePersonal(int level)
    throws ConfigException, IOException
  {
    getLicenseStore().validate(0, level);
  }

  public String doLogging()
  {
    try {
      return getLicenseStore().doLogging();
    } catch (Exception e) {
      // Checked exceptions from the store are wrapped by ConfigException.create, so this method
      // does not declare them.
      throw ConfigException.create(e);
    }
  }

  public String getDescription()
    throws ConfigException, IOException 
  {
    return getLicenseStore().getDescription();
  }

  public Collection<LicenseWrapper> getLicenses()
  {
    return getLicenseStore().getLicenses();
  }

  public Collection<License> getLicenseList()
  {
    return getLicenseStore().getLicenseList();
  }

  public String getLicenseDirectory()
    throws ConfigException, IOException
  {
    return getLicenseStore().getLicenseDirectory().getAbsolutePath();
  }

  public void addLicenseDirectory(File dir)
    throws ConfigException, IOException
  {
    getLicenseStore().addLicenseDirectory(dir);
  }

  public void setLicenseDirectory(Path dir)
  {
    // Converts the Path to a java.io.File through its native path form before handing it to the
    // store.
    getLicenseStore().setLicenseDirectory(new File(dir.getNativePath()));
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[]";
  }
}
