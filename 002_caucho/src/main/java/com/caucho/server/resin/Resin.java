package com.caucho.server.resin;

import com.caucho.env.service.ResinSystem;
import com.caucho.loader.EnvironmentLocal;

/**
 * The server: its system and settings. The current one is the one of the thread's context class
 * loader.
 */
public class Resin
{
  private static final EnvironmentLocal<Resin> _resinLocal
    = new EnvironmentLocal<Resin>();

  private final ResinSystem _resinSystem;
  private final String _clusterSystemKey;

  public Resin(ResinSystem resinSystem, String clusterSystemKey)
  {
    _resinSystem = resinSystem;
    _clusterSystemKey = clusterSystemKey;

    _resinLocal.set(this, resinSystem.getClassLoader());
  }

  public static Resin getCurrent()
  {
    return _resinLocal.get();
  }

  public ResinSystem getResinSystem()
  {
    return _resinSystem;
  }

  public String getClusterSystemKey()
  {
    return _clusterSystemKey;
  }
}
