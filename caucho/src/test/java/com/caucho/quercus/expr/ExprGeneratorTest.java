/*
 * Checks the Java source that expression generators write for compiled PHP. Each test builds
 * expression nodes, runs analyze on a fresh AnalyzeInfo, calls one generate method and compares
 * the text written to a shared StringWriter. text() returns and empties that buffer, so each
 * assertion sees only what was written since the previous one. Var is a minimal variable node that
 * prints v_ plus its name and remembers the AnalyzeInfo it was analyzed with, which lets the tests
 * check which info each subexpression received.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;

import org.junit.Test;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

public class ExprGeneratorTest
{
  private final StringWriter _sw = new StringWriter();
  /**
   * All generate calls write here; text() reads and clears the underlying buffer.
   */
  private final PhpWriter _out = new PhpWriter(_sw);

  @Test
  public void testStringLiteral() throws IOException
  {
    ExprGenerator empty = literal("", false);
    ExprGenerator text = literal("a\"b\\c", false);

    assertEquals(ExprType.STRING, text.analyze(info(false)));

    empty.generate(_out);
    // An empty literal prints a shared constant instead of a field.
    assertEquals("StringBuilderValue.EMPTY", text());
    literal("", true).generateStringValue(_out);
    // The unicode flag selects the unicode empty constant.
    assertEquals("UnicodeStringBuilder.EMPTY", text());
    empty.generatePrint(_out);
    // Printing an empty string writes nothing at all.
    assertEquals("", text());

    text.generate(_out);
    text.generateStringValue(_out);
    text.generateAppend(_out);
    // generate, generateStringValue and generateAppend each write the field _qv_0, so three calls
    // give three copies; the index stays 0 because the same literal reuses its field.
    assertEquals("_qv_0_qv_0_qv_0", text());
    text.generatePrint(_out);
    assertEquals("_qv_0.print(env);\n", text());
    text.generateString(_out);
    // generateString writes a Java string literal with the double quote and the backslash each
    // escaped by a backslash.
    assertEquals("\"a\\\"b\\\\c\"", text());
    text.generateExpr(_out);
    assertEquals("new LiteralStringExpr(_qv_0)", text());

    literal("A", false).generateAppend(_out);
    // A one-character string appends as a char: A is written as a cast of its hex code 0x41, while
    // a quote and a backslash become escaped char literals.
    assertEquals("((char) 0x41)", text());
    literal("'", false).generateAppend(_out);
    assertEquals("'\\''", text());
    literal("\\", false).generateAppend(_out);
    assertEquals("'\\\\'", text());
  }

  @Test
  public void testStaticMethodCall() throws IOException
  {
    Var a = new Var("a");
    StringValue bar = new StringValue("Bar", false);
    // Generated calls pass the method name's case-insensitive hash, so the expected text is built
    // from it.
    int hash = bar.hashCodeCaseInsensitive();
    AnalyzeInfo info = info(false);

    ClassMethodExprPro call
      = new ClassMethodExprPro(null, "Foo", bar, args(a, new Var("b")));
    AbstractMethodGenerator gen = (AbstractMethodGenerator) call.getGenerator();

    assertEquals(ExprType.VALUE, gen.analyze(info));
    // analyze hands the caller's info down to the arguments.
    assertSame(info, a._info);
    gen.generate(_out);
    // Outside a method, the static call passes NullValue.NULL where the object would go.
    assertEquals("env.getClass(\"Foo\").callStaticMethod(env, NullValue.NULL, _qv_0, "
                 + hash + ", v_a, v_b)", text());

    // Analyzed with method info, generateImpl with true writes the Ref form of the call and passes
    // q_this.
    gen.analyze(info(true));
    gen.generateImpl(_out, true);
    assertEquals("env.getClass(\"Foo\").callStaticMethodRef(env, q_this, _qv_0, "
                 + hash + ", v_a, v_b)", text());

    // A trait-parent call finds its class through the current object's getTraitParent; with no
    // arguments only the name field and hash follow.
    gen = (AbstractMethodGenerator)
      new TraitParentClassMethodExprPro(null, "T", bar, args()).getGenerator();
    gen.analyze(info);
    gen.generateImpl(_out, true);
    assertEquals("q_this.getQuercusClass().getTraitParent(env, \"T\")"
                 + ".callStaticMethodRef(env, q_this, _qv_0, " + hash + ")", text());
  }

  @Test
  public void testClassConstant() throws IOException
  {
    StringValue name = new StringValue("CONST", false);
    LiteralStringExprPro nameExpr = new LiteralStringExprPro(name);
    Var cls = new Var("cls");
    AnalyzeInfo info = info(false);

    new TraitParentClassConstExprPro("T", name).getGenerator().generate(_out);
    assertEquals("q_this.getQuercusClass().getTraitParent(env, \"T\")"
                 + ".getConstant(env, _qv_0)", text());

    ExprGenerator gen = new ClassVarNameConstExprPro("Foo", nameExpr).getGenerator();
    Var constName = new Var("name");
    // A second node with a variable name shows that analyze reaches the name expression.
    new ClassVarNameConstExprPro("Foo", constName).getGenerator().analyze(info);
    assertSame(info, constName._info);
    gen.generate(_out);
    assertEquals("env.getClass(\"Foo\").getConstant(env, _qv_0)", text());
    gen.generateExpr(_out);
    // generateExpr rebuilds the interpreted node, nesting the literal name's own expression.
    assertEquals("new ClassVarNameConstExpr(\"Foo\", new LiteralStringExpr(_qv_0))",
                 text());

    gen = new ClassVarVarConstExprPro(cls, nameExpr).getGenerator();
    assertEquals(ExprType.VALUE, gen.analyze(info));
    assertSame(info, cls._info);
    gen.generate(_out);
    // When the class is itself a variable, its value is converted with toString to name it.
    assertEquals("env.getClass(v_cls.toString()).getConstant(env, _qv_0)", text());
  }

  @Test
  public void testConditionalShortToObject() throws IOException
  {
    Var a = new Var("a");
    Var b = new Var("b");
    final ArrayList<AnalyzeInfo> mergeList = new ArrayList<AnalyzeInfo>();
    // Overriding merge records each branch info the conditional hands back instead of merging it.
    AnalyzeInfo info = new AnalyzeInfo(new AnalyzeInfo.Function(false))
    {
      @Override
      public void merge(AnalyzeInfo branchInfo)
      {
        mergeList.add(branchInfo);
      }
    };

    ExprGenerator gen
      = new ToObjectExprPro(new ConditionalShortExprPro(a, b)).getGenerator();

    assertEquals(ExprType.VALUE, gen.analyze(info));
    // The condition a is analyzed with the caller's info, while b, which runs only when a is
    // false, gets its own branch info that is merged back once.
    assertSame(info, a._info);
    assertNotSame(info, b._info);
    assertEquals(Arrays.asList(b._info), mergeList);

    // analyzed again, it keeps its temp variable
    gen.analyze(info);
    gen.generate(_out);
    // The condition's value is held in q_temp_0, so it is evaluated once and reused as the result
    // when true; either result is copied before toObject.
    assertEquals("((q_temp_0 = (v_a)).toBoolean() ? q_temp_0.copy() : v_b.copy())"
                 + ".toObject(env)", text());
  }

  private String text()
  {
    String text = _sw.toString();

    // Clearing after reading keeps each assertion limited to the calls since the previous text().
    _sw.getBuffer().setLength(0);

    return text;
  }

  private static ExprGenerator literal(String value, boolean isUnicode)
  {
    return new LiteralStringExprPro(new StringValue(value, isUnicode)).getGenerator();
  }

  private static AnalyzeInfo info(boolean isMethod)
  {
    return new AnalyzeInfo(new AnalyzeInfo.Function(isMethod));
  }

  private static ArrayList<Expr> args(Expr ...args)
  {
    // Returns a mutable ArrayList, the type the method expression constructors take.
    return new ArrayList<Expr>(Arrays.asList(args));
  }

  /**
   * A variable $name, as the engine's variable node generates it.
   */
  static class Var extends Expr implements ExprPro
  {
    private final String _name;
    /**
     * Set by analyze so tests can check which AnalyzeInfo reached this variable.
     */
    private AnalyzeInfo _info;

    Var(String name)
    {
      _name = name;
    }

    public ExprGenerator getGenerator()
    {
      return new ExprGenerator()
      {
        @Override
        public ExprType analyze(AnalyzeInfo info)
        {
          _info = info;

          return ExprType.VALUE;
        }

        @Override
        public void generate(PhpWriter out)
          throws IOException
        {
          // Matches the naming in the expected strings: v_ followed by the name.
          out.print("v_" + _name);
        }
      };
    }
  }
}
