package com.caucho.server.repository;

import com.caucho.bam.proxy.ReplyCallback;
import com.caucho.vfs.StreamSource;

/**
 * Proxy to the client/server remote file repository
 */
public interface RepositoryProxy {
  /**
   * Requests a file
   */
  SendFile requestFile(String sha1);

  /**
   * Requests a file
   */
  void requestFile(String sha1, ReplyCallback<SendFile> cb);

  /**
   * Sends a file
   */
  void sendFile(String sha1, StreamSource source);

  /**
   * Called when one of the user servers loads a file.
   */
  void notifyAddFile(String sha1, String epHost);
}
