package ji.res;

/**
 * The name under which a resource is stored encapsulated: its extension replaced by "v1"
 * (as jiPdfDecoder names its cached bundles), or ".v1" appended where it has none.
 */
public class ResourceNames
{
	public static String decapsulate(String pathName)
	{
		int dot = pathName.lastIndexOf('.');
		int sep = Math.max(pathName.lastIndexOf('/'), pathName.lastIndexOf('\\'));
		return (dot > sep ? pathName.substring(0, dot) : pathName) + ".v1";
	}
}
