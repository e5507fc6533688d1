// Stand-in for the PHP compiler's analysis state: the function being compiled; it records no
// variables, since nothing here does.
package com.caucho.quercus.gen;

public class AnalyzeInfo
{
  private final Function _function;

  public AnalyzeInfo(Function function)
  {
    _function = function;
  }

  public Function getFunction()
  {
    return _function;
  }

  /**
   * A branch's state, for the same function.
   */
  public AnalyzeInfo copy()
  {
    return new AnalyzeInfo(_function);
  }

  /**
   * Joins a branch's state back; with no variables recorded there is nothing to join.
   */
  public void merge(AnalyzeInfo branchInfo)
  {
  }

  /**
   * The function being compiled.
   */
  public static class Function
  {
    private final boolean _isMethod;
    private int _tempCount;

    public Function(boolean isMethod)
    {
      _isMethod = isMethod;
    }

    public boolean isMethod()
    {
      return _isMethod;
    }

    /**
     * Returns the name of a new local variable of the generated method.
     */
    public String createTempVar()
    {
      return "q_temp_" + _tempCount++;
    }
  }
}
