package view.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Where the server resources are: the jar names and the chosen base path. */
public class ResourceLocations {

	private static String basePath;
	private static final List resourceUrls = new ArrayList();

	/** The jar whose resources give the base path. */
	public static String getServerJarName() {
		return "jiserver.jar";
	}

	/** The jar holding the core resources, required beside the server jar. */
	public static String getCoreJarName() {
		return "jiserver-external.jar";
	}

	public static String getBasePath() {
		return basePath;
	}

	public static void setBasePath(String path) {
		basePath = path;
	}

	public static void addResourceUrl(URL url) {
		synchronized (resourceUrls) {
			if (!resourceUrls.contains(url))
				resourceUrls.add(url);
		}
	}
}
