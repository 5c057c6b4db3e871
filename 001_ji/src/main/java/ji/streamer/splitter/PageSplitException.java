/*
 * Checked exception carrying only a message, for page splitting failures.
 */
package ji.streamer.splitter;

public class PageSplitException extends Exception
{

	public PageSplitException( String msg)
	{
		super( msg);
	}
}
