/*
 * Emits Java source for float arguments and results, building on FloatMarshal with the ProMarshal
 * source hooks. Arguments reuse the expression's double generation and narrow it with a cast.
 * Results go back through the double wrapper. The bytecode hooks throw.
 */
package com.caucho.quercus.marshal;

import com.caucho.bytecode.CodeWriterAttribute;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Marshalling arguments from php to Float
 */
public class ProFloatMarshal extends FloatMarshal implements ProMarshal
{
  public static final Marshal MARSHAL = new ProFloatMarshal();
  
  public ProFloatMarshal()
  {
  }
  
  @Override
  public void generate(PhpWriter out, ExprGenerator expr, Class argClass)
    throws IOException
  {
    // The expression is generated as double source, so it is written as (float) (expr). The
    // parentheses make the cast apply to the whole expression, not just its first operand.
    out.print("(float) (");
    expr.generateDouble(out);
    out.print(")");
  }

  @Override
  public void generateResultStart(PhpWriter out)
    throws IOException
  {
    out.print("DoubleValue.create(");
  }

  @Override
  public void generateResultEnd(PhpWriter out)
    throws IOException
  {
    out.print(")");
  }

  @Override
  public boolean isByteCodeGenerator()
  {
    return false;
  }

  @Override
  public void generateMarshal(CodeWriterAttribute code, int argIndex)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }
  
  @Override
  public void generateUnmarshal(CodeWriterAttribute code)
  {
    throw new UnsupportedOperationException(getClass().getName());
  }
}
