/*
 * Emits Java source that turns a compiled PHP expression into a boolean argument, and wraps a
 * boolean result back into a PHP value. It extends BooleanMarshal with the ProMarshal source
 * hooks. Results are printed as a separate prefix and suffix, so the caller's expression lands
 * between them. The bytecode hooks throw, which matches isByteCodeGenerator returning false.
 */
package com.caucho.quercus.marshal;

import com.caucho.bytecode.CodeWriterAttribute;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Marshalling arguments from php to boolean
 */
public class ProBooleanMarshal extends BooleanMarshal implements ProMarshal
{
  public static final Marshal MARSHAL = new ProBooleanMarshal();
  
  public ProBooleanMarshal()
  {
  }

  @Override
  public void generate(PhpWriter out, ExprGenerator expr, Class argClass)
    throws IOException
  {
    expr.generateBoolean(out);
  }

  @Override
  public void generateResultStart(PhpWriter out)
    throws IOException
  {
    // Together with generateResultEnd, this turns a result x into BooleanValue.create(x).
    out.print("BooleanValue.create(");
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
