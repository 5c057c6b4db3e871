package jibs;

import org.apache.commons.lang.time.FastDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread-safe date formatter. Formatting uses the Apache
 * <code>FastDateFormat</code>; parsing is serialized through a lazily
 * created <code>PatternDateFormat</code>.
 */
public class ThreadSafeDateFormat
    {
    private String pattern;
    private Locale locale;
    private TimeZone timeZone;
    private FastDateFormat formatter;

    private Object lock = new Object();
    private PatternDateFormat lazyParser;

    /**
     * Create the thread-safe <code>DateFormat</code>.
     *
     * @param pattern the format pattern for the <code>DateFormat</code>.
     * @param tmz the default timezone for the <code>DateFormat</code>.
     * @param locale the locale for the <code>DateFormat</code>.
     */
    public ThreadSafeDateFormat(String pattern, TimeZone tmz, Locale locale)
        {
        this.pattern = pattern;
        this.locale = locale;
        this.timeZone = tmz;
        // The formatter is not locked, so format calls from many threads run concurrently.
        this.formatter = FastDateFormat.getInstance(pattern, tmz, locale);
        }

    /**
     * Format the specified date.
     * @param date the <code>Date</code> to be formatted.
     * @return the formatted <code>Date</code>.
     */
    public String format(Date date)
        {
        return formatter.format(date);
        }

    /**
     * Parse the date.
     * @param str the date.
     * @return the parsed <code>Date</code>.
     * @throws ParseException
     */
    public Date parse(String str) throws java.text.ParseException
        {

        // One parser instance is shared, so every parse is serialized on this lock. The parser is
        // created on the first parse only.
        synchronized (lock)
            {
            if (lazyParser == null)
                {
                lazyParser = new PatternDateFormat(pattern, timeZone, locale);
                }
            return lazyParser.parse(str);
            }
        }
    }
