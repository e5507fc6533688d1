/*
 * Generator whose analysis only reports a plain value type.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.gen.AnalyzeInfo;

public class DummyGenerator extends ExprGenerator
{
  public ExprType analyze(AnalyzeInfo info)
  {
    return ExprType.VALUE;
  }
}
