/*
 * Generates Java for parent::CONST used inside a trait. Because the parent is known only when the
 * code runs, the emitted code looks it up through the current object's class and then fetches the
 * constant from it.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Represents a reference to trait parent::CONST
 */
public class TraitParentClassConstExprPro extends TraitParentClassConstExpr
  implements ExprPro
{
  public TraitParentClassConstExprPro(Location location, 
                                      String traitName,
                                      StringValue name)
  {
    super(location, traitName, name);
  }

  public TraitParentClassConstExprPro(String traitName,
                                      StringValue name)
  {
    super(traitName, name);
  }


  /**
   * Returns the generator.
   */
  @Override
  public ExprGenerator getGenerator()
  {
    return GENERATOR;
  }

  private ExprGenerator GENERATOR = new AbstractMethodGenerator(getLocation())
  {
    @Override
    public ExprType analyze(AnalyzeInfo info)
    {
      // There are no subexpressions to analyze, so the result is simply reported as a generic
      // value.
      return ExprType.VALUE;
    }

    @Override
    public void generateImpl(PhpWriter out, boolean isRef) throws IOException
    {
      // For trait T, the emitted text is q_this.getQuercusClass().getTraitParent(env,
      // "T").getConstant(env, C), where C is the name addValue returns for the constant's name.
      out.print("q_this.getQuercusClass().getTraitParent(env, ");
      out.printQuotedJavaString(_traitName);
      out.print(")");

      out.print(".getConstant(env, ");
      out.print(out.addValue(_name));
      out.print(")");
    }
  };
}
