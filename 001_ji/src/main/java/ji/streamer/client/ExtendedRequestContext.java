package ji.streamer.client;

/**
 * A request handled by the burner.
 */
public interface ExtendedRequestContext extends RequestContext
{
	/** Whether the burn source is kept by the request. */
	boolean isStored();

	/** Whether the request's burn source is no longer kept. */
	boolean isDeleted();

	/** Whether the request carries no burn data. */
	boolean isEmpty();
}
