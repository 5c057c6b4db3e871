package view.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Parses dates of one pattern; safe to share between threads. */
public class DateParser {

	private final SimpleDateFormat format;

	public DateParser(String pattern, TimeZone zone, Locale locale) {
		format = new SimpleDateFormat(pattern, locale);
		format.setTimeZone(zone);
	}

	public synchronized Date parse(String text) throws ParseException {
		return format.parse(text);
	}
}
