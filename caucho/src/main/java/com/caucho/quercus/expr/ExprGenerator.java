package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Writes the Java source of an expression. Unless a node says otherwise, each form is the
 * expression's value followed by its conversion.
 */
public abstract class ExprGenerator
{
  public ExprGenerator()
  {
  }

  /**
   * The nodes pass their location; no generator here reports it.
   */
  public ExprGenerator(Location location)
  {
  }

  /**
   * Analyzes the expression, returning its type.
   */
  public abstract ExprType analyze(AnalyzeInfo info);

  /**
   * Only literal generators return true, and only then does getLiteral give a value; otherwise it
   * is null.
   */
  public boolean isLiteral()
  {
    return false;
  }

  public Object getLiteral()
  {
    return null;
  }

  /**
   * Generates the expression's value.
   */
  public void generate(PhpWriter out)
    throws IOException
  {
    // A node that can be generated must override this; the exception names the generator class
    // that did not.
    throw new UnsupportedOperationException(getClass().getName());
  }

  public void generateStringValue(PhpWriter out)
    throws IOException
  {
    generate(out);
    out.print(".toStringValue()");
  }

  /**
   * Generates code outside the function's body; most expressions have none.
   */
  public void generateTop(PhpWriter out)
    throws IOException
  {
  }

  public void generateStatement(PhpWriter out)
    throws IOException
  {
    // The value is evaluated for its effects and discarded.
    generate(out);
    out.println(";");
  }

  /**
   * Emits a whole statement, value.print(env); with its own line end.
   */
  public void generatePrint(PhpWriter out)
    throws IOException
  {
    generate(out);
    out.println(".print(env);");
  }

  /**
   * Generates a Java String.
   */
  public void generateString(PhpWriter out)
    throws IOException
  {
    generate(out);
    out.print(".toString()");
  }

  /**
   * Generates the argument of an append to a string builder.
   */
  public void generateAppend(PhpWriter out)
    throws IOException
  {
    generateStringValue(out);
  }

  /**
   * Generates source that rebuilds the interpreted expression.
   */
  public void generateExpr(PhpWriter out)
    throws IOException
  {
    // Fails by default, like generate, for nodes with no interpreted form.
    throw new UnsupportedOperationException(getClass().getName());
  }

  public void generateCopy(PhpWriter out)
    throws IOException
  {
    generate(out);
    out.print(".copy()");
  }

  /**
   * Generates the class that the expression's value names.
   */
  public void generateQuercusClass(PhpWriter out)
    throws IOException
  {
    // The class is looked up at run time by the value's Java string, as in
    // env.getClass(x.toString()).
    out.print("env.getClass(");
    generateString(out);
    out.print(")");
  }

  public void generateBoolean(PhpWriter out)
    throws IOException
  {
    generate(out);
    out.print(".toBoolean()");
  }

  public void generateDouble(PhpWriter out)
    throws IOException
  {
    generate(out);
    out.print(".toDouble()");
  }
}
