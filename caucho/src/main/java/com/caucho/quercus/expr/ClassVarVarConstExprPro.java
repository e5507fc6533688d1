/*
 * Generates Java source that reads a class constant when both the class and the constant name are
 * computed at runtime. analyze analyzes both sub-expressions. generate chains a getConstant call
 * onto the code the class-name generator prints to resolve the class.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Expression for a class's constant with dynamic class name
 */
public class ClassVarVarConstExprPro extends ClassVarVarConstExpr implements ExprPro
{
  public ClassVarVarConstExprPro(Expr className, Expr name)
  {
    super(className, name);
  }

  public ExprGenerator getGenerator()
  {
    return GENERATOR;
  }

  /**
   * Like getConstName, this casts the stored expression to ExprPro, so both sub-expressions must
   * be ExprPro instances.
   */
  ExprGenerator getClassName()
  {
    return ((ExprPro) _className).getGenerator();
  }

  ExprGenerator getConstName()
  {
    return ((ExprPro) _name).getGenerator();
  }

  private ExprGenerator GENERATOR = new ExprGenerator(getLocation())
  {
    @Override
    public ExprType analyze(AnalyzeInfo info)
    {
      getClassName().analyze(info);
      getConstName().analyze(info);

      return ExprType.VALUE;
    }

    @Override
    public void generate(PhpWriter out)
      throws IOException
    {
      // The class-name generator prints an expression that yields the class object, and
      // getConstant is appended directly to it.
      getClassName().generateQuercusClass(out);
      out.print(".getConstant(env, ");

      getConstName().generateStringValue(out);

      out.print(")");
    }
  };
}
