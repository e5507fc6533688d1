/*
 * Generates Java source for the short conditional form, where the test value itself is the result
 * when it is true. The test is evaluated once into a temporary variable, and either a copy of it
 * or a copy of the false expression's value is returned.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Represents a PHP conditional expression.
 */
public class ConditionalShortExprPro extends ConditionalShortExpr implements ExprPro
{

  public ConditionalShortExprPro(Expr test, Expr falseExpr)
  {
    super(test, falseExpr);
  }

  public ExprGenerator getGenerator()
  {
    return GENERATOR;
  }

  private ExprGenerator GENERATOR = new ExprGenerator(getLocation())
  {
    // Allocated on the first analyze and reused afterwards, so repeated analysis does not create
    // extra temporaries.
    private String _tempVar;

    public ExprGenerator getTest()
    {
      return ((ExprPro) _test).getGenerator();
    }

    public ExprGenerator getFalse()
    {
      return ((ExprPro) _falseExpr).getGenerator();
    }

    @Override
    public ExprType analyze(AnalyzeInfo info)
    {
      if (_tempVar == null)
	_tempVar = info.getFunction().createTempVar();

      getTest().analyze(info);

      // The false branch runs only when the test is false, so it is analyzed on a copy whose
      // results are then merged into the main state.
      AnalyzeInfo falseExprInfo = info.copy();
      getFalse().analyze(falseExprInfo);
      info.merge(falseExprInfo);

      return ExprType.VALUE;
    }

    @Override
    public void generate(PhpWriter out)
      throws IOException
    {
      // For a test $a the output reads ((tmp = ($a)).toBoolean() ? tmp.copy() : <false copy>), so
      // $a is evaluated only once.
      out.print("((" + _tempVar + " = (");
      getTest().generate(out);
      out.print(")).toBoolean()");
      out.print(" ? ");
      out.print(_tempVar);
      out.print(".copy()");
      out.print(" : ");
      getFalse().generateCopy(out);
      out.print(")");
    }
  };
}
