/*
 * Wraps a PHP string literal in a code generator that emits Java source for it. The generator
 * reports itself as a literal of type STRING and, in value contexts, prints either a shared
 * empty-string constant or the name the writer returns from addValue for the literal. Used as a
 * statement or at top level, it emits nothing, and printing skips empty strings. Appending writes
 * one-character strings as Java char expressions, and generateExpr rebuilds the literal as a new
 * LiteralStringExpr.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

public class LiteralStringExprPro extends LiteralStringExpr
    implements ExprPro
{
  protected LiteralStringExprPro(StringValue value)
  {
    super(value);
  }

  @Override
  public ExprGenerator getGenerator()
  {
    return GENERATOR;
  }

  /**
   * Field initializers run after super(value), so both getLocation() and the generator's reads of
   * _value see the state set by the constructor.
   */
  private ExprGenerator GENERATOR = new ExprGenerator(getLocation())
  {
    @Override
    public boolean isLiteral()
    {
      return true;
    }

    @Override
    public Object getLiteral()
    {
      return _value;
    }

    /**
     * Analyzes the expression.
     */
    @Override
    public ExprType analyze(AnalyzeInfo info)
    {
      return ExprType.STRING;
    }

    /**
     * Generates the code for the expression.
     */
    @Override
    public void generate(PhpWriter out)
      throws IOException
    {
      // A zero-length string maps to a static EMPTY name, chosen by whether the value is unicode,
      // so it is never passed to addValue.
      if (_value.length() == 0) {
        if (_value.isUnicode()) {
          out.print("UnicodeStringBuilder.EMPTY");
        }
        else {
          out.print("StringBuilderValue.EMPTY");
        }
      }
      else
        out.print(out.addValue(_value));
    }

    // Emits the same text as generate, for contexts that need a string value.
    @Override
    public void generateStringValue(PhpWriter out)
      throws IOException
    {
      if (_value.length() == 0) {
        if (_value.isUnicode()) {
          out.print("UnicodeStringBuilder.EMPTY");
        }
        else {
          out.print("StringBuilderValue.EMPTY");
        }
      }
      else
        out.print(out.addValue(_value));
    }


    /**
     * A literal generates no top-level code.
     */
    @Override
    public void generateTop(PhpWriter out)
      throws IOException
    {
    }

    /**
     * A literal as a statement generates no code.
     */
    @Override
    public void generateStatement(PhpWriter out)
      throws IOException
    {
    }

    /**
     * Generates the code for the print statement.
     */
    @Override
    public void generatePrint(PhpWriter out)
      throws IOException
    {
      // An empty literal would print nothing, so no statement is written at all.
      if (_value.length() == 0)
        return;

      // The writer prints the value as an expression, and the dot is written here, so the emitted
      // line reads value.print(env);
      out.print(_value);
      out.println(".print(env);");
    }

    @Override
    public void generateString(PhpWriter out)
      throws IOException
    {
      // Writes the literal's text as a quoted Java string, unlike generate, which refers to a
      // writer-held value.
      out.printQuotedJavaString(_value.toString());
    }

    @Override
    public void generateAppend(PhpWriter out)
      throws IOException
    {
      // A single character is written as a Java char expression. A quote or backslash is written
      // as an escaped char literal, and any other character becomes a hex cast; for example, 'A'
      // is written as ((char) 0x41).
      if (_value.length() == 1) {
        char ch = _value.charAt(0);

        if (ch == '\'') {
          out.print("'");
          out.print("\\'");
          out.print("'");
        }
        else if (ch == '\\') {
          out.print("'");
          out.print("\\\\");
          out.print("'");
        }
        else {
          out.print('(');
          out.print("(char) 0x");
          out.print(Integer.toHexString(ch));
          out.print(')');
        }
      }
      else {
        // Strings of any other length are written through the writer as they are.
        out.print(_value);
      }
    }

    /**
     * Generates the code for the expr.
     */
    @Override
    public void generateExpr(PhpWriter out)
      throws IOException
    {
      out.print("new LiteralStringExpr(");
      out.print(_value);
      out.print(")");
    }
  };
}
