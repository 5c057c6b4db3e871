package view.util;

/** Where the installable engine archives are: the server jar's resources. */
public class ResourceLocator {

	/** The name of the jar holding the resources (ServerPaths.getResourceBasePath finds its folder). */
	public static String getLocation(Object context, String env) {
		return ResourceLocations.getServerJarName();
	}
}
