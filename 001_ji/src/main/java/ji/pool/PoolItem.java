package ji.pool;

/**
 * An entry kept by a DocumentPool. expire frees what the item holds but keeps it usable,
 * dispose ends it.
 */
public interface PoolItem
{
	String getLogName();

	void setKey(PoolKey key);

	PoolKey getKey();

	void clear();

	boolean expire();

	void dispose();
}
