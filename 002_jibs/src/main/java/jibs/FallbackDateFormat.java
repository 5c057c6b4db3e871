package jibs;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ji.util.ViewoneDateFormat;

/**
 * Date format with added tolerance of varying input date formats.
 * <p>
 * The <i>format</i> method is used to output to a given format. When parsing a
 * date string, an attempt is made to read the input date string using a
 * sequence of date formats.
 */
public class FallbackDateFormat implements ViewoneDateFormat {

	/** The first entry is the default (ie. out-bound) date format.
	 * The rest are used for parsing (in-bound) dates as a fall-back.
	 * It's good practice to put the default first of them.
	 * RFC 1123 first then RFC 850, then ANSI C asctime().
	 */
	private static final String[] patterns = {
		"EEE, dd MMM yyyy HH:mm:ss zzz",	"EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM dd HH:mm:ss yyyy"
		};

	/**
	 * Each instance holds its own SimpleDateFormat-based formatters and is not thread-safe. Share
	 * one between threads only with external locking.
	 */
	private TimeZone timeZone;
	/**
	 * Formatters are created lazily. Slot i always matches patterns[i].
	 */
	private ViewoneDateFormat[] formatters;


	/**
	 * Constructor
	 */
	public FallbackDateFormat() {
		formatters = new ViewoneDateFormat[patterns.length];
		// GMT is used for output and for parsing. A zone present in the input text takes
		// precedence when parsing.
		timeZone = TimeZone.getTimeZone("GMT");
	}


	/**
	 * Method to obtain default (ie. out-bound) date pattern.
	 * 
	 * @return the primary date pattern
	 */
	protected String getPrimaryPattern() {
		return patterns[0];
	}

	protected TimeZone getTimeZone() {
		return timeZone;
	}


	/**
	 * Method to format a date & time to a given output format.
	 * This format is the primary pattern, first in the patterns list
	 */
	public String format(Date date) {
		if (formatters[0] == null)
			formatters[0] = new PatternDateFormat(patterns[0], timeZone, Locale.ENGLISH);

		return formatters[0].format(date);
	}


	/**
	 * Method to parse a given date string to a Java date object.
	 * When parsing, if a format cannot parse a date string, then the next format is tried.
	 */
	public Date parse(String dateStr) throws ParseException {
		Date returnDate = null;
		ParseException exception = null;
		
		// Patterns are tried in order, and the first successful parse is returned.
		for (int i = 0; i < formatters.length; i++) {
			if (formatters[i] == null)
				formatters[i] = new PatternDateFormat(patterns[i], timeZone, Locale.ENGLISH);

			try {
				returnDate = formatters[i].parse(dateStr);
				return returnDate;
			} catch (ParseException e) {
				// Only the primary pattern's error is kept, so a failure message refers to the
				// out-bound format.
				if (i == 0)
					exception = e;
				// Only the primary pattern's exception is reported.
			}
		}

		// patterns is never empty, so exception is non-null whenever this line is reached.
		throw exception;
	}
}
