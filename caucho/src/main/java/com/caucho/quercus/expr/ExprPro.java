package com.caucho.quercus.expr;

/**
 * A node that the compiler can turn into Java source.
 */
public interface ExprPro
{
  /**
   * The generator used to analyze this node and write its Java source.
   */
  public ExprGenerator getGenerator();
}
