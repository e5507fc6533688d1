package com.caucho.quercus.expr;

/**
 * The type analysis finds for an expression.
 */
public enum ExprType
{
  /**
   * STRING is known to be a string; VALUE may be any PHP value.
   */
  STRING,
  VALUE;
}
