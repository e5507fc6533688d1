/*
 * Emits Java source that passes a compiled PHP expression as a double argument, and wraps a double
 * result back into a PHP value. It adds the ProMarshal source hooks to DoubleMarshal. The result
 * prefix and suffix are printed separately so the caller's expression sits between them. Bytecode
 * generation is not supported and throws.
 */
package com.caucho.quercus.marshal;

import com.caucho.bytecode.CodeWriterAttribute;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

/**
 * Marshalling arguments from php to Double
 */
public class ProDoubleMarshal extends DoubleMarshal implements ProMarshal
{
  public static final Marshal MARSHAL = new ProDoubleMarshal();
  
  public ProDoubleMarshal()
  {
  }

  @Override
  public void generate(PhpWriter out, ExprGenerator expr, Class argClass)
    throws IOException
  {
    expr.generateDouble(out);
  }

  @Override
  public void generateResultStart(PhpWriter out)
    throws IOException
  {
    // Together with generateResultEnd, this turns a result x into DoubleValue.create(x).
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
