package com.caucho.quercus.expr;

import com.caucho.quercus.Location;

/**
 * Generator of an expression with one operand.
 */
public abstract class AbstractUnaryExprGenerator extends ExprGenerator
{
  public AbstractUnaryExprGenerator(Location location)
  {
    super(location);
  }

  /**
   * The generator of the one operand this expression wraps.
   */
  public abstract ExprGenerator getExpr();
}
