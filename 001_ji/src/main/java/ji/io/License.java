package ji.io;

/**
 * A licence option (product, feature or module). This build accepts no licence, so no option
 * is ever valid, available or enabled.
 */
public class License
{
	public boolean isValid()
	{
		return false;
	}

	public boolean isAvailable()
	{
		return false;
	}

	public boolean isEnabled()
	{
		return false;
	}
}
