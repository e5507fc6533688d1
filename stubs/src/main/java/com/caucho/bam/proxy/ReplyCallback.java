// Stand-in for the host server's reply callback: the answer of an asynchronous proxy call.
package com.caucho.bam.proxy;

import com.caucho.bam.BamError;

public interface ReplyCallback<T>
{
  public void onReply(T value);

  public void onError(BamError error);
}
