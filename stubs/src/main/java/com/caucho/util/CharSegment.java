// Stand-in for the host server's char segment: a range of a char array.
package com.caucho.util;

public interface CharSegment
{
  public char []getBuffer();

  public int getOffset();

  public int getLength();

  public boolean matchesIgnoreCase(String text);
}
