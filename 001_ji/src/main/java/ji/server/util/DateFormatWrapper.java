package ji.server.util;

import org.apache.commons.lang.time.FastDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import view.util.DateParser;

public class DateFormatWrapper {

  /**
   * format calls go straight to this formatter without taking the lock. Only parse is serialized.
   */
  private FastDateFormat formatter;

  /**
   * Guards both the lazy creation of parser and every parse call, so two threads never use the one
   * DateParser at the same time.
   */
  private Object lock = new Object();
  private DateParser parser;
  private Locale locale;
  private TimeZone timeZone;
  private String pattern;

  public DateFormatWrapper(String pattern, TimeZone timeZone, Locale locale) {
      this.pattern = pattern;
      this.locale = locale;
      this.timeZone = timeZone;
      formatter = FastDateFormat.getInstance(pattern, timeZone, locale);
  }

  /**
   * Format a date
   *
   * @param date The date
   * @return The formatted date string
   */
  public String format(Date date) {
      return formatter.format(date);
  }

  /**
   * Parse a date.
   *
   * @param dateValue Date value
   * @return Parsed date object
   * @throws ParseException date could not be parsed
   */
  public Date parse(String dateValue) throws ParseException {
      synchronized (lock) {
          // the parser is created lazily on first use
          if (parser == null) {
              // Built from the same pattern, time zone and locale as the formatter.
              parser = new DateParser(pattern, timeZone, locale);
          }
          return parser.parse(dateValue);
      }

  }
}
