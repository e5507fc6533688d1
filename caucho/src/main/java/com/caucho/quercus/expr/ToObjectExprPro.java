/*
 * Generates Java for the PHP (object) cast. Analysis visits the operand and reports a generic
 * VALUE type, and generation writes the operand's code followed by .toObject(env).
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * This expression implements the PHP <i>(object)</i> cast.
 */
public class ToObjectExprPro extends ToObjectExpr implements ExprPro
{
  public ToObjectExprPro(Expr expr)
  {
    super(expr);
  }

  /**
   * Returns the generator.
   */
  @Override
  public ExprGenerator getGenerator()
  {
    return GENERATOR;
  }

  private ExprGenerator GENERATOR
    = new AbstractUnaryExprGenerator(getLocation())
  {
    @Override
    public ExprGenerator getExpr()
    {
      // The operand must also implement ExprPro; otherwise this cast throws ClassCastException.
      return ((ExprPro) _expr).getGenerator();
    }

    /**
     * Analyzes the expression.
     */
    @Override
    public ExprType analyze(AnalyzeInfo info)
    {
      getExpr().analyze(info);

      return ExprType.VALUE;
    }

    /**
     * Generates the expression.
     */
    @Override
    public void generate(PhpWriter out)
      throws IOException
    {
      getExpr().generate(out);

      // The conversion is applied to whatever Java expression the operand wrote just before it.
      out.print(".toObject(env)");
    }
  };
}
