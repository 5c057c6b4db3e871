/*
 * Accepts file names whose prefix before the first separator parses as a long of at least
 * minTimestamp. Example: with "_" and 100, "150_a" passes, "99_b" fails, and "x_c" or "abc" fail.
 */
package ji.server.burner.batch;

import java.io.File;
import java.io.FilenameFilter;

public class TimestampFileFilter implements FilenameFilter
{
	private long minTimestamp;
	private String separator;


	/**
	 * Constructor
	 */
	public TimestampFileFilter (long minTimestamp, String separator)
	{
		this.minTimestamp = minTimestamp;
		this.separator = separator;
	}


	public boolean accept (File directory, String name)
	{
		boolean result = false;
		int position = name.indexOf (this.separator);

		if (position != -1)
		{
			try
			{
				long value = Long.parseLong (name.substring (0, position));

				result = (value >= this.minTimestamp);
			}

			catch (NumberFormatException e)
			{

			}
		}

		return (result);
	}
}
