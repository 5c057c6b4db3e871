package ji.streamer.client;

/**
 * A request handled by the burner.
 */
public interface ExtendedRequestContext extends RequestContext
{
}
