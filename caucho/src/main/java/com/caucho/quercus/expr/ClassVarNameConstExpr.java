package com.caucho.quercus.expr;

/**
 * A class's constant, Foo::CONST, with the constant's name as an expression.
 */
public class ClassVarNameConstExpr extends Expr
{
  protected final String _className;
  protected final Expr _name;

  /**
   * No location is given, so getLocation returns null for this node.
   */
  public ClassVarNameConstExpr(String className, Expr name)
  {
    _className = className;
    _name = name;
  }
}
