/*
 * Serializable large payload that carries a file's SHA-1 hash with a stream source for its
 * content; the public constructor wraps the given source in a new StreamSource, while the private
 * one leaves both fields null.
 */
package com.caucho.server.repository;

import com.caucho.bam.BamLargePayload;
import com.caucho.vfs.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * File loaded remotely from a SHA-1 hash
 */
public class SendFile
  implements BamLargePayload, Serializable
{
  private final String _sha1;
  private final StreamSource _source;
  
  private SendFile()
  {
    _sha1 = null;
    _source = null;
  }
  
  public SendFile(String sha1, StreamSource source)
  {
    _sha1 = sha1;
    _source = new StreamSource(source);
  }
  
  public String getSha1()
  {
    return _sha1;
  }
  
  public StreamSource getStreamSource()
  {
    return _source;
  }
  
  public InputStream getInputStream()
    throws IOException
  {
    // A SendFile built by the private constructor holds no source, so null is returned here.
    if (_source != null)
      return _source.getInputStream();
    else
      return null;
  }
  
  public InputStream openInputStream()
    throws IOException
  {
    return _source.openInputStream();
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _sha1 + "]";
  }

}
