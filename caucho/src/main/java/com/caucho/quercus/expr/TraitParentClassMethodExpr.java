/*
 * Records a trait's parent::method(...) call as the trait's name, the method name and the argument
 * expressions, with the source location passed up to Expr.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.env.StringValue;

import java.util.ArrayList;

/**
 * A call of parent::method(...) inside a trait.
 */
public class TraitParentClassMethodExpr extends Expr
{
  protected final String _traitName;
  protected final StringValue _methodName;
  protected final ArrayList<Expr> _args;

  public TraitParentClassMethodExpr(Location location,
                                    String traitName,
                                    StringValue methodName,
                                    ArrayList<Expr> args)
  {
    super(location);

    _traitName = traitName;
    _methodName = methodName;
    // The list is kept by reference, so later changes the caller makes to it show here.
    _args = args;
  }
}
