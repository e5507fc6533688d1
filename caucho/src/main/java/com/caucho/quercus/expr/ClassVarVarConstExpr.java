package com.caucho.quercus.expr;

/**
 * A class's constant where the class name is an expression, $cls::CONST.
 */
public class ClassVarVarConstExpr extends Expr
{
  protected final Expr _className;
  protected final Expr _name;

  /**
   * No location is given, so getLocation returns null for this node.
   */
  public ClassVarVarConstExpr(Expr className, Expr name)
  {
    _className = className;
    _name = name;
  }
}
