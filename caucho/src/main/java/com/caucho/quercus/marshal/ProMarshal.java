/*
 * Contract for marshals that emit Java source through a PhpWriter. generate writes an argument
 * conversion, generateResultStart and generateResultEnd bracket a result expression, and
 * isByteCodeGenerator reports whether the CodeWriterAttribute methods are usable.
 */
package com.caucho.quercus.marshal;

import com.caucho.bytecode.CodeWriterAttribute;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;

import java.io.IOException;

public interface ProMarshal
{
  public abstract void generate(PhpWriter out,
                                ExprGenerator expr,
                                Class argClass)
    throws IOException;
  
  public void generateResultStart(PhpWriter out)
    throws IOException;
  
  public void generateResultEnd(PhpWriter out)
    throws IOException;
  
  public boolean isByteCodeGenerator();
  
  public void generateMarshal(CodeWriterAttribute code, int argIndex);
  
  public void generateUnmarshal(CodeWriterAttribute code);
}
