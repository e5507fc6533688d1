/*
 * Carries a cache update together with the stream that holds its value, so a put can travel as one
 * object. The value hash, length and version are copied from the given update or value, and the
 * stream may be null.
 */
package com.caucho.distcache.cluster;

import com.caucho.hessian.HessianUnshared;
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.server.distcache.MnodeValue;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

@HessianUnshared
public class CachePut extends MnodeUpdate implements Serializable
{
  private final StreamSource _source;
  
  /**
   * Yields zero hash, length and version with no source.
   */
  protected CachePut()
  {
    super(0, 0, 0);
    
    _source = null;
  }
  
  public CachePut(MnodeUpdate mnodeUpdate, StreamSource source)
  {
    // The update itself is also passed to the superclass along with its hash, length and version.
    super(mnodeUpdate.getValueHash(),
          mnodeUpdate.getValueLength(),
          mnodeUpdate.getVersion(),
          mnodeUpdate);

    _source = source;
  }
  
  public CachePut(MnodeValue mnodeValue, StreamSource source)
  {
    super(mnodeValue.getValueHash(), 
          mnodeValue.getValueLength(),
          mnodeValue.getVersion(),
          mnodeValue);

    _source = source;
  }
  
  /**
   * Builds an update with no value: length 0 and no stream, carrying only a hash and a version.
   */
  public CachePut(long oldValueHash, long version)
  {
    super(oldValueHash, 0, version);
    
    _source = null;
  }
  
  /**
   * Returns the value's source stream.
   */
  public StreamSource getStreamSource()
  {
    return _source;
  }
  
  /**
   * Returns the value's input stream.
   */
  public InputStream getInputStream()
    throws IOException
  {
    // Returns null when no stream is attached instead of throwing.
    if (_source != null)
      return _source.getInputStream();
    else
      return null;
  }
  
  @Override
  public String toString()
  {
    return(getClass().getSimpleName()
         + "[" 
         + ",value=" + Long.toHexString(getValueHash())
         + ",flags=" + Long.toHexString(getFlags())
         + ",version=" + getVersion()
         + ",source=" + _source
         + "]");
  }
}
