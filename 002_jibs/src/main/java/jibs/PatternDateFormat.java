package jibs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ji.util.ViewoneDateFormat;

/**
 * Date format based on a custom pattern.
 * <p>
 * When constructing this object, a new SimpleDateFormat object is created from
 * the pattern you provide.
 */
public class PatternDateFormat implements ViewoneDateFormat {

	/**
	 * SimpleDateFormat keeps mutable state, so one instance must not be used by several threads at
	 * once.
	 */
	private SimpleDateFormat dateFormat;


	/**
	 * Constructor for PatternDateFormat.
	 * 
	 * @param pattern The date pattern, as excepted by SimpleDateFormat
	 * @param timeZone The time-zone to set to the formatter, or null.
	 * @param locale The locale, or null
	 * @see java.text.SimpleDateFormat
	 */
	public PatternDateFormat(String pattern, TimeZone timeZone, Locale locale) {
		// A null locale falls back to the JVM default locale, so month and day names then depend
		// on the host.
		if (locale == null)
			dateFormat = new SimpleDateFormat(pattern);
		else
			dateFormat = new SimpleDateFormat(pattern, locale);

		// A null time zone leaves the JVM default zone in place.
		if (timeZone != null)
			dateFormat.setTimeZone(timeZone);
	}


	/**
	 * Method to format a date & time to a given output format.
	 */
	public String format(Date date) {
		return dateFormat.format(date);
	}


	/**
	 * Method to parse a given date string to a Java date object.
	 */
	public Date parse(String dateStr) throws ParseException {
		// DateFormat.parse(String) can succeed on a leading part of the input and ignore any
		// trailing text.
		return dateFormat.parse(dateStr);
	}
}
