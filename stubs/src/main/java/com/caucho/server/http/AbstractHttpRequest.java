// Stand-in for the host server's parsed HTTP request: its header table and token chars.
package com.caucho.server.http;

import com.caucho.util.CharSegment;

public abstract class AbstractHttpRequest
{
  /**
   * True for the chars of a header token or value word: visible ASCII but the delimiters of
   * name=value lists, so cookie values such as paths and dates are words.
   */
  public static final boolean []TOKEN = new boolean[256];

  static {
    for (int i = 0x21; i < 0x7f; i++) {
      TOKEN[i] = ",;=\"".indexOf(i) < 0;
    }
  }

  public abstract int getHeaderSize();

  public abstract CharSegment getHeaderKey(int i);

  public abstract CharSegment getHeaderValue(int i);
}
