package ji.server.burner.batch;

/**
 * Per-document filter: accept decides what is processed, and releaseResources is called once
 * processing is complete.
 */
public interface DocumentFilter
{
	// return a filter instance
	public DocumentFilter getInstance();

	// return true to process
	public boolean accept (Object obj);

	// add the parameter
	public void addParameter (String name, String value);

	// called after processing is complete - release resources.
	public void releaseResources();
}
