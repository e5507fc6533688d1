/*
 * Generates Java source for a static call to a named class's method. analyze records whether the
 * enclosing function is a method and analyzes the argument list. generateImpl then prints the call
 * to env.getClass(...).callStaticMethod, passing the current object or a null receiver according
 * to that flag. analyze must therefore run before generation.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Invoking a class's method statically.
 */
public class ClassMethodExprPro extends ClassMethodExpr implements ExprPro
{
  public ClassMethodExprPro(Location location,
			    String className,
			    StringValue methodName,
			    ArrayList<Expr> args)
  {
    super(location, className, methodName, args);
  }

  public ExprGenerator getGenerator()
  {
    return GENERATOR;
  }

  /**
   * Each expression instance gets its own generator, because the generator reads this instance's
   * class name, method name and arguments.
   */
  private ExprGenerator GENERATOR = new AbstractMethodGenerator(getLocation())
  {
    @Override
    public ExprType analyze(AnalyzeInfo info)
    {
      // Inside a method the call forwards q_this as the receiver; elsewhere there is no object to
      // pass.
      _isMethod = info.getFunction().isMethod();
      
      analyzeArgs(info, _args);

      return ExprType.VALUE;
    }
    
    private boolean isMethod()
    {
      return _isMethod;
    }

    public void generateImpl(PhpWriter out, boolean isRef)
      throws IOException
    {
      // The "Ref" suffix selects callStaticMethodRef, the variant used when the caller needs a
      // reference.
      String ref = isRef ? "Ref" : "";

      out.print("env.getClass(\"");
      out.printJavaString(_className);
      out.print("\").callStaticMethod" + ref + "(env, ");

      if (isMethod()) {
	out.print("q_this, ");
      } else {
	out.print("NullValue.NULL, ");
      }

      // The name is registered once as a string constant, and its case-insensitive hash is printed
      // as a literal beside it.
      String nameConst = out.addStringValue(_methodName);
    
      out.print(nameConst + ", " + _methodName.hashCodeCaseInsensitive());

      generateArgs(out, _args);

      out.print(")");
    }

    /**
     * Prints the value for debugging
     */
    public String toString()
    {
      return _className + "::" + _methodName + "()";
    }
  };
}
