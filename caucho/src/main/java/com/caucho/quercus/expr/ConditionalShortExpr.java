/*
 * Holds the tested expression, whose value is the result when true, and the fallback expression.
 */
package com.caucho.quercus.expr;

/**
 * The short conditional, $a ?: $b.
 */
public class ConditionalShortExpr extends Expr
{
  protected final Expr _test;
  protected final Expr _falseExpr;

  public ConditionalShortExpr(Expr test, Expr falseExpr)
  {
    _test = test;
    _falseExpr = falseExpr;
  }
}
