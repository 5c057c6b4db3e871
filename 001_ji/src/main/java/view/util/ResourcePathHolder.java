package view.util;

/** The resource path chosen by the first burner of this JVM, reused by the later ones. */
public class ResourcePathHolder {

	private static String resourcePath;

	public static synchronized String getResourcePath() {
		return resourcePath;
	}

	public static synchronized void setResourcePath(String path) {
		resourcePath = path;
	}

	/** The system property that overrides a configured resource path. */
	public static String getOverrideName() {
		return "jiserver.resourcePath";
	}
}
