// Stand-in for the PHP engine's string value: a binary or unicode string.
package com.caucho.quercus.env;

import java.util.Locale;

public class StringValue
{
  private final String _value;
  private final boolean _isUnicode;

  public StringValue(String value, boolean isUnicode)
  {
    _value = value;
    _isUnicode = isUnicode;
  }

  public int length()
  {
    return _value.length();
  }

  public boolean isUnicode()
  {
    return _isUnicode;
  }

  public char charAt(int index)
  {
    return _value.charAt(index);
  }

  /**
   * Equal for names that differ only in case, as PHP's method names do.
   */
  public int hashCodeCaseInsensitive()
  {
    return _value.toLowerCase(Locale.ENGLISH).hashCode();
  }

  @Override
  public String toString()
  {
    return _value;
  }
}
