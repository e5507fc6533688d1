// Stand-in for the host server's reply callback base: an error is logged.
package com.caucho.bam.proxy;

import com.caucho.bam.BamError;

import java.util.logging.Logger;

public abstract class AbstractReplyCallback<T> implements ReplyCallback<T>
{
  private static final Logger log = Logger.getLogger(AbstractReplyCallback.class.getName());

  @Override
  public void onError(BamError error)
  {
    log.fine(this + " " + error);
  }
}
