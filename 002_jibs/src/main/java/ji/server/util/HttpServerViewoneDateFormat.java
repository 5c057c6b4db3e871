/*
 * Formats dates with a ThreadSafeDateFormat built from the inherited primary pattern and time zone
 * in the English locale, rather than with the inherited formatting.
 */
package ji.server.util;

import java.util.Date;
import java.util.Locale;

import jibs.FallbackDateFormat;
import jibs.ThreadSafeDateFormat;

public class HttpServerViewoneDateFormat extends FallbackDateFormat 
{
	private ThreadSafeDateFormat formatter ;
	
	public HttpServerViewoneDateFormat()
	{
		super() ;
		this.formatter = new ThreadSafeDateFormat( getPrimaryPattern(), getTimeZone(), Locale.ENGLISH); 
	}
	
	@Override
	public String format(Date date)
	{
		return this.formatter.format(date) ;
	}
	
	public boolean isSimple()
	{
		return false ;
	}
}
