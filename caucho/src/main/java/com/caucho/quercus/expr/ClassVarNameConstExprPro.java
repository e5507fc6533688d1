/*
 * Generates Java source that reads a constant from a class named by a fixed string, with the
 * constant's name computed by another expression. generate prints a getConstant lookup on
 * env.getClass. generateExpr instead prints source that rebuilds an interpreted
 * ClassVarNameConstExpr from the same parts.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Expression for a class's constant
 */
public class ClassVarNameConstExprPro extends ClassVarNameConstExpr implements ExprPro
{
  public ClassVarNameConstExprPro(String className, Expr name)
  {
    super(className, name);
  }

  public ExprGenerator getGenerator()
  {
    return GENERATOR;
  }

  /**
   * Requires the name expression to be an ExprPro; any other Expr makes this cast fail.
   */
  ExprGenerator getConstName()
  {
    return ((ExprPro) _name).getGenerator();
  }

  private ExprGenerator GENERATOR = new ExprGenerator(getLocation())
  {
    @Override
    public ExprType analyze(AnalyzeInfo info)
    {
      // The class name is a fixed literal; the constant name expression may read variables.
      getConstName().analyze(info);

      return ExprType.VALUE;
    }

    @Override
    public void generate(PhpWriter out)
      throws IOException
    {
      out.print("env.getClass(");
      out.printQuotedJavaString(_className);
      out.print(").getConstant(env, ");

      // The name expression is emitted as a StringValue, which is the type getConstant takes.
      getConstName().generateStringValue(out);

      out.print(")");
    }

    @Override
    public void generateExpr(PhpWriter out)
      throws IOException
    {
      out.print("new ClassVarNameConstExpr(");
      out.printQuotedJavaString(_className);
      out.print(", ");

      getConstName().generateExpr(out);

      out.print(")");
    }
  };
}
