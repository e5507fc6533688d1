// Stand-in for the host server's message localizer: formats {0}-style messages.
package com.caucho.util;

public class L10N
{
  public L10N(Class<?> cl)
  {
  }

  public String l(String msg, Object ...args)
  {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < msg.length(); i++) {
      char ch = msg.charAt(i);
      int end = msg.indexOf('}', i);

      if (ch == '{' && end == i + 2 && Character.isDigit(msg.charAt(i + 1))) {
        int index = msg.charAt(i + 1) - '0';

        sb.append(index < args.length ? String.valueOf(args[index]) : "");
        i = end;
      }
      else
        sb.append(ch);
    }

    return sb.toString();
  }
}
