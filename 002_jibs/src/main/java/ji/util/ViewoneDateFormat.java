package ji.util;

import java.text.ParseException;
import java.util.Date;

/**
 * A date format that formats to one pattern and parses text into a date.
 */
public interface ViewoneDateFormat {

	String format(Date date);

	Date parse(String text) throws ParseException;
}
