package ji.burn;

/**
 * Receives the progress of a burn.
 */
public interface jiBurnerListener
{
	void burnUpdate(jiBurnerEvent event);

	/** the burn is over: the listener is let go */
	void release();
}
