package jibs;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time of day as the burner's status lines and logs show it.
 */
public class TimeFormatter
	{
	public static String currentTimeString()
		{
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
		}
	}
