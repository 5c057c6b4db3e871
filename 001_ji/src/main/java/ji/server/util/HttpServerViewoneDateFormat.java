/*
 * Formats dates in English with the inherited pattern and time zone, through a cached
 * FastDateFormat wrapper.
 */
package ji.server.util;

import java.util.Date;
import java.util.Locale;

import view.util.DateFormatter;

public class HttpServerViewoneDateFormat extends DateFormatter {

  private DateFormatWrapper formatter = new DateFormatWrapper(getPattern(), getTimeZone(), Locale.ENGLISH);

  @Override
  public String format(Date date) {
      return formatter.format(date);
  }

  public boolean isSimple() {
    return false;
  }
}
