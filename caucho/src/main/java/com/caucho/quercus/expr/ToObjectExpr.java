package com.caucho.quercus.expr;

/**
 * The PHP (object) cast.
 */
public class ToObjectExpr extends Expr
{
  protected final Expr _expr;

  /**
   * The wrapped operand is the value being cast; no location is given.
   */
  public ToObjectExpr(Expr expr)
  {
    _expr = expr;
  }
}
