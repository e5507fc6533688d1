// Stand-in for the host server's repository tag: the content hash a tag names, with its commit
// metadata.
package com.caucho.env.repository;

import java.io.Serializable;
import java.util.Map;

public class RepositoryTagEntry implements Serializable
{
  private final String _root;
  private final Map<String,String> _commitMetaData;

  public RepositoryTagEntry(String root, Map<String,String> commitMetaData)
  {
    _root = root;
    _commitMetaData = commitMetaData;
  }

  /**
   * The content hash of the tag's root.
   */
  public String getRoot()
  {
    return _root;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _root + "," + _commitMetaData + "]";
  }
}
