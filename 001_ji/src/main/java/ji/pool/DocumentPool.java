package ji.pool;

/**
 * Hands out pool items for keys.
 */
public interface DocumentPool
{
	/** An item for the key, or null when none came free (noWait, cancelled, timed out). */
	PoolItem acquire(PoolKey key, boolean noWait);

	void release(PoolItem item);

	/** Waiting requests whose key matches this one give up and get null. */
	void cancelRequest(PoolKey key);

	void shutdown();
}
