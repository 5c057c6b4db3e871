/*
 * Holds fixed expiry and wait times plus adjustable entry counts for a ManagedPool, and hands item
 * creation to the wrapped EntryFactory.
 */
package ji.pool;

/**
 * Pool settings around an EntryFactory.
 */
public class PoolConfig implements PoolFactory
{
	private final long expiryTime;
	private final long waitTime;
	private final EntryFactory factory;
	/**
	 * Unless set, ManagedPool creates no items up front.
	 */
	private int initialEntryCount = 0;
	/**
	 * Unless set, there is no real bound, so whenever no idle item matches, ManagedPool creates a
	 * new item before it reuses the oldest idle one.
	 */
	private int maxEntryCount = Integer.MAX_VALUE;

	public PoolConfig(long expiryTime, long waitTime, EntryFactory factory)
	{
		this.expiryTime = expiryTime;
		this.waitTime = waitTime;
		this.factory = factory;
	}

	public PoolItem createItem() throws Exception
	{
		return factory.createItem();
	}

	public long getExpiryTime()
	{
		return expiryTime;
	}

	public long getWaitTime()
	{
		return waitTime;
	}

	public int getInitialEntryCount()
	{
		return initialEntryCount;
	}

	public void setInitialEntryCount(int count)
	{
		initialEntryCount = count;
	}

	public int getMaxEntryCount()
	{
		return maxEntryCount;
	}

	public void setMaxEntryCount(int count)
	{
		maxEntryCount = count;
	}
}
