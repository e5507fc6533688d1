package com.caucho.network.listen;

/**
 * A manager that waits for data on idle keepalive connections.
 */
abstract public class AbstractSelectManager
{
  /**
   * Returns the number of connections waiting in the select.
   */
  abstract public int getSelectCount();

  /**
   * Returns the maximum number of waiting connections.
   */
  abstract public int getSelectMax();

  abstract public boolean stop();

  public void close()
  {
    // The boolean result of stop is dropped.
    stop();
  }
}
