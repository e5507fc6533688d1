package com.caucho.network.listen;

import com.caucho.env.service.AbstractResinSubSystem;

/**
 * The server's keepalive poll service. This base has no select manager: an idle keepalive
 * connection then waits in its own thread.
 */
public class SocketPollService extends AbstractResinSubSystem
{
  /**
   * Always null here, so callers must handle a missing select manager.
   */
  public AbstractSelectManager getSelectManager()
  {
    return null;
  }
}
