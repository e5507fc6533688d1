/*
 * Generates Java for parent::method(args) called inside a trait. Analysis visits each argument.
 * Generation resolves the trait's parent at run time through q_this's class and calls the method
 * statically on it, passing env, q_this, the method name and the arguments.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a reference to trait parent::method args
 */
public class TraitParentClassMethodExprPro extends TraitParentClassMethodExpr
  implements ExprPro
{
  public TraitParentClassMethodExprPro(Location location,
                                       String traitName,
                                       StringValue methodName, 
                                       ArrayList<Expr> args)
  {
    super(location, traitName, methodName, args);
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
      analyzeArgs(info, _args);

      return ExprType.VALUE;
    }

    @Override
    public void generateImpl(PhpWriter out, boolean isRef) throws IOException
    {
      // isRef selects callStaticMethodRef, which is used when the result is needed as a reference,
      // instead of callStaticMethod.
      String ref = isRef ? "Ref" : "";

      out.print("q_this.getQuercusClass().getTraitParent(env, ");
      out.printQuotedJavaString(_traitName);
      out.print(")");

      out.print(".callStaticMethod" + ref + "(env, ");
      out.print("q_this, ");

      // The name is passed as a writer-registered string constant together with its
      // case-insensitive hash. That hash is computed here and written into the generated code as a
      // number.
      String nameConst = out.addStringValue(_methodName);
      out.print(nameConst+ ", "
                + _methodName.hashCodeCaseInsensitive());

      // The arguments follow the hash inside the same parenthesized call, so the closing
      // parenthesis must be printed last.
      generateArgs(out, _args);

      out.print(")");
    }
  };
}
