package ji.pool;

/**
 * Describes what a caller wants from the pool: an idle item it matches is handed out as it is.
 */
public interface PoolKey
{
	boolean matches(PoolItem item);

	/** True when both keys ask for the same thing (used to cancel waiting requests). */
	boolean matchesKey(PoolKey key);
}
