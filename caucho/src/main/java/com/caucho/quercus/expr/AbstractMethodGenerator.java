/*
 * Base for call generators: generate writes the by-value form through generateImpl with isRef
 * false. Subclasses analyze and write each argument through the argument node's generator.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Generator of a call, by value or by reference.
 */
public abstract class AbstractMethodGenerator extends ExprGenerator
{
  public AbstractMethodGenerator(Location location)
  {
    super(location);
  }

  @Override
  public void generate(PhpWriter out)
    throws IOException
  {
    generateImpl(out, false);
  }

  protected abstract void generateImpl(PhpWriter out, boolean isRef)
    throws IOException;

  protected void analyzeArgs(AnalyzeInfo info, ArrayList<Expr> args)
  {
    // Each argument must be an ExprPro; any other Expr throws ClassCastException.
    for (Expr arg : args) {
      ((ExprPro) arg).getGenerator().analyze(info);
    }
  }

  /**
   * Generates the arguments, each after a comma.
   */
  protected void generateArgs(PhpWriter out, ArrayList<Expr> args)
    throws IOException
  {
    for (Expr arg : args) {
      // The comma comes before each argument, e.g. args a, b write ", a, b", following what is
      // already written. An empty list writes nothing.
      out.print(", ");
      ((ExprPro) arg).getGenerator().generate(out);
    }
  }
}
