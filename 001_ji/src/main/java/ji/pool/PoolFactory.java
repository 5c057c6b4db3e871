package ji.pool;

/**
 * What a ManagedPool needs to know to run: how to make items, how many, how long idle items
 * stay loaded and how long a caller waits for a free item (0 = for ever).
 */
public interface PoolFactory extends EntryFactory
{
	long getExpiryTime();

	long getWaitTime();

	int getInitialEntryCount();

	int getMaxEntryCount();
}
