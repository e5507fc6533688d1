/*
 * Holds the string value of a PHP string literal in the expression tree.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.env.StringValue;

/**
 * A PHP string literal.
 */
public class LiteralStringExpr extends Expr
{
  protected final StringValue _value;

  public LiteralStringExpr(StringValue value)
  {
    _value = value;
  }
}
