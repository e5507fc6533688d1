package com.caucho.network.listen;

import java.io.IOException;

/**
 * One connection of a protocol.
 */
public interface ProtocolConnection
{
  /**
   * Handles the next request; false when the connection is done.
   */
  public boolean handleRequest()
    throws IOException;
}
