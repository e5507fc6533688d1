// Stand-in for the host server's date class: formats with %Y, %m and %d patterns and
// parses yyyy-MM-dd dates as GMT.
package com.caucho.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class QDate
{
  public long parseDate(String date)
    throws ParseException
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    format.setTimeZone(TimeZone.getTimeZone("GMT"));

    return format.parse(date).getTime();
  }

  public static String formatGMT(long time, String pattern)
  {
    return format(time, pattern, TimeZone.getTimeZone("GMT"));
  }

  public static String formatLocal(long time, String pattern)
  {
    return format(time, pattern, TimeZone.getDefault());
  }

  /**
   * Only %Y, %m and %d become date fields; any other code, such as %H, prints its own letter,
   * unlike the host's QDate, which knows more strftime codes.
   */
  private static String format(long time, String pattern, TimeZone zone)
  {
    StringBuilder javaPattern = new StringBuilder();

    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);

      if (ch == '%' && i + 1 < pattern.length()) {
        switch (pattern.charAt(++i)) {
        case 'Y': javaPattern.append("yyyy"); break;
        case 'm': javaPattern.append("MM"); break;
        case 'd': javaPattern.append("dd"); break;
        default: javaPattern.append("'").append(pattern.charAt(i)).append("'"); break;
        }
      }
      else if (Character.isLetter(ch))
        javaPattern.append("'").append(ch).append("'");
      else
        javaPattern.append(ch);
    }

    SimpleDateFormat format = new SimpleDateFormat(javaPattern.toString());

    format.setTimeZone(zone);

    return format.format(new Date(time));
  }
}
