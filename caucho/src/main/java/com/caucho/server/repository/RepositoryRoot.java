/*
 * Immutable, serializable value pairing a root hash with a sequence number; the public constructor
 * rejects a null hash, while the private no-argument constructor leaves the hash null and the
 * sequence zero.
 */
package com.caucho.server.repository;

import java.io.Serializable;

/**
 * The root for the version data.
 */
public class RepositoryRoot implements Serializable {
  private final String _rootHash;
  private final long _sequence;
  
  private RepositoryRoot()
  {
    _rootHash = null;
    _sequence = 0;
  }
  
  public RepositoryRoot(String rootHash, long sequence)
  {
    if (rootHash == null)
      throw new NullPointerException();
    
    _rootHash = rootHash;
    _sequence = sequence;
  }
  
  public String getRootHash()
  {
    return _rootHash;
  }
  
  public long getSequence()
  {
    return _sequence;
  }
  
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _rootHash + ", " + _sequence + "]";
  }
}
