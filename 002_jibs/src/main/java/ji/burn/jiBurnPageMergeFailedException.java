package ji.burn;

/**
 * Burnt pages could not be merged into one document.
 */
public class jiBurnPageMergeFailedException extends Exception
{
	public jiBurnPageMergeFailedException(String message)
	{
		super(message);
	}
}
