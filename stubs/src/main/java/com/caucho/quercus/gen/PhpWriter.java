// Stand-in for the PHP compiler's Java source writer: writes text and keeps constants for values.
package com.caucho.quercus.gen;

import com.caucho.quercus.env.StringValue;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class PhpWriter
{
  private final Writer _out;

  private final Map<String,String> _constMap = new HashMap<String,String>();

  public PhpWriter(Writer out)
  {
    _out = out;
  }

  public void print(String s)
    throws IOException
  {
    _out.write(s);
  }

  public void print(char ch)
    throws IOException
  {
    _out.write(ch);
  }

  /**
   * Prints the value as a Java expression: the name of its constant.
   */
  public void print(StringValue value)
    throws IOException
  {
    print(addValue(value));
  }

  public void println(String s)
    throws IOException
  {
    print(s);
    print('\n');
  }

  /**
   * Returns the name of the constant kept for the value; equal values share one.
   */
  public String addValue(StringValue value)
  {
    String key = (value.isUnicode() ? "u" : "b") + value;
    String name = _constMap.get(key);

    if (name == null) {
      name = "_qv_" + _constMap.size();
      _constMap.put(key, name);
    }

    return name;
  }

  public String addStringValue(StringValue value)
  {
    return addValue(value);
  }

  /**
   * Prints the string escaped for the inside of a Java string literal.
   */
  public void printJavaString(String s)
    throws IOException
  {
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);

      if (ch == '\\' || ch == '"')
        print("\\" + ch);
      else if (ch == '\n')
        print("\\n");
      else if (ch == '\r')
        print("\\r");
      else if (ch < 0x20 || ch >= 0x7f)
        print(String.format("\\u%04x", (int) ch));
      else
        print(ch);
    }
  }

  public void printQuotedJavaString(String s)
    throws IOException
  {
    print('"');
    printJavaString(s);
    print('"');
  }
}
