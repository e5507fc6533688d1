package com.caucho.quercus.expr;

import com.caucho.quercus.Location;

/**
 * A node of a parsed PHP expression.
 */
public abstract class Expr
{
  private final Location _location;

  /**
   * Nodes built without a location report null from getLocation.
   */
  protected Expr()
  {
    this(null);
  }

  protected Expr(Location location)
  {
    _location = location;
  }

  public Location getLocation()
  {
    return _location;
  }
}
