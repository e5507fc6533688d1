/*
 * Checks the source text that three primitive marshals write for compiled calls, and that their
 * byte-code paths throw. wrap prints one argument conversion and one wrapped result on a single
 * line. ARG always prints v_a, so each expected string shows exactly the conversion added around
 * it.
 */
package com.caucho.quercus.marshal;

import com.caucho.bytecode.CodeWriterAttribute;
import com.caucho.quercus.expr.DummyGenerator;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;

import org.junit.Test;

import java.io.IOException;
import java.io.StringWriter;

import static org.junit.Assert.*;

public class ProMarshalTest
{
  private static final ExprGenerator ARG = new DummyGenerator()
  {
    @Override
    public void generate(PhpWriter out)
      throws IOException
    {
      out.print("v_a");
    }
  };

  @Test
  public void testArgumentAndResult() throws IOException
  {
    assertEquals("v_a.toBoolean() BooleanValue.create(f())",
                 wrap(ProBooleanMarshal.MARSHAL, boolean.class));
    assertEquals("v_a.toDouble() DoubleValue.create(f())",
                 wrap(ProDoubleMarshal.MARSHAL, double.class));
    // A float argument is read as a double and narrowed by a cast; its result is wrapped with
    // DoubleValue like a double's.
    assertEquals("(float) (v_a.toDouble()) DoubleValue.create(f())",
                 wrap(ProFloatMarshal.MARSHAL, float.class));
  }

  @Test
  public void testByteCodeRefused()
  {
    Marshal []marshals = new Marshal[] {
      ProBooleanMarshal.MARSHAL, ProDoubleMarshal.MARSHAL, ProFloatMarshal.MARSHAL
    };

    for (Marshal marshal : marshals) {
      ProMarshal pro = (ProMarshal) marshal;

      // Each marshal must refuse both byte-code methods with an UnsupportedOperationException
      // whose message is its own class name.
      try {
        pro.generateMarshal(new CodeWriterAttribute(), 0);
        fail();
      } catch (UnsupportedOperationException e) {
        assertEquals(marshal.getClass().getName(), e.getMessage());
      }

      try {
        pro.generateUnmarshal(new CodeWriterAttribute());
        fail();
      } catch (UnsupportedOperationException e) {
        assertEquals(marshal.getClass().getName(), e.getMessage());
      }
    }
  }

  /**
   * Writes the argument's conversion, a space, and the wrapped result of f().
   */
  private static String wrap(Marshal marshal, Class argClass) throws IOException
  {
    ProMarshal pro = (ProMarshal) marshal;
    StringWriter sw = new StringWriter();
    PhpWriter out = new PhpWriter(sw);

    // The result start and end are written around f() to wrap its return value.
    pro.generate(out, ARG, argClass);
    out.print(" ");
    pro.generateResultStart(out);
    out.print("f()");
    pro.generateResultEnd(out);

    return sw.toString();
  }
}
