package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.env.StringValue;

import java.util.ArrayList;

/**
 * A static call of a class's method, Foo::bar(...).
 */
public class ClassMethodExpr extends Expr
{
  protected final String _className;
  protected final StringValue _methodName;
  protected final ArrayList<Expr> _args;

  // set by analysis: whether the call is inside a method
  protected boolean _isMethod;

  /**
   * The argument list is stored as given, not copied, so later changes to that list show here.
   */
  public ClassMethodExpr(Location location,
                         String className,
                         StringValue methodName,
                         ArrayList<Expr> args)
  {
    super(location);

    _className = className;
    _methodName = methodName;
    _args = args;
  }
}
