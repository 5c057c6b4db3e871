package ji.util;

import java.text.ParseException;
import java.util.Date;

/**
 * A thread-safe date format (see jibs.PatternDateFormat and jibs.FallbackDateFormat).
 */
public interface ViewoneDateFormat {
	String format(Date date);

	Date parse(String text) throws ParseException;
}
