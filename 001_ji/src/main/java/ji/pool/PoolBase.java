package ji.pool;

/**
 * Holds the key an item was last acquired with.
 */
public abstract class PoolBase implements PoolItem
{
	private PoolKey key;

	public void setKey(PoolKey key)
	{
		this.key = key;
	}

	public PoolKey getKey()
	{
		return key;
	}

	public void clear()
	{
		key = null;
	}
}
