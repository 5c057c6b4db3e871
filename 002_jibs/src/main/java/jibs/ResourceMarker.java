package jibs;

/**
 * The name of the signature file whose presence under ji/server/resources marks the server jar.
 */
public class ResourceMarker
	{
	public static String getName()
		{
		return Version.getVersion();
		}
	}
