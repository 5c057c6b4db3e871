package ji.pool;

/**
 * Makes new pool items.
 */
public interface EntryFactory
{
	PoolItem createItem() throws Exception;
}
