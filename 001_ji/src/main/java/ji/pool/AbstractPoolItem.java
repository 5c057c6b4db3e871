package ji.pool;

/**
 * Pool item whose key is called its criteria; it logs under its name and dispose releases it.
 */
public abstract class AbstractPoolItem extends PoolBase
{
	public abstract String getName();

	public abstract void release();

	public String getLogName()
	{
		return getName();
	}

	public void setCriteria(PoolKey criteria)
	{
		super.setKey(criteria);
	}

	public PoolKey getCriteria()
	{
		return getKey();
	}

	public void clearCriteria()
	{
		super.clear();
	}

	public void setKey(PoolKey key)
	{
		setCriteria(key);
	}

	public void dispose()
	{
		release();
	}
}
