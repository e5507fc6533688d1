package com.caucho.license;

/**
 * The license entry describes the customer's license and provides the XML
 * encoding for the license.
 */
public interface License
{
  public String getId();
  
  public String getCustomer();
  
  public String getType();
  
  public int getServerCount();
  
  public int getPersonalCount();
  
  public int getWebCount();
  
  public int getClusterCount();
  
  public int getAdminCount();
  
  public int getCacheCount();
  
  public int getMessageCount();
  
  public int getQuercusCount();
  
  public long getIssueDate();
  
  public long getExpireDate();
  
  public long getVersionExpireDate();
  
  /**
   * Returns a value even when no limit applies; isServerTimeout tells whether it is a real limit.
   */
  public long getServerTimeout();
  
  public boolean isServerTimeout();
  
  public int getMaxCoreCount();
  
  public String getSignature();
  
  /**
   * LicenseData writes only this signature into its XML.
   */
  public String getSignature31();
}
