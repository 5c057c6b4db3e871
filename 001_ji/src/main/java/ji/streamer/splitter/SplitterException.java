/*
 * Checked exception carrying only a message, for splitter failures.
 */
package ji.streamer.splitter;

public class SplitterException extends Exception
{

	public SplitterException( String msg)
	{
		super( msg);
	}
}
