package view.util;

public class PathUtil {

	public static String resolvePath(String path, boolean urlStyle) {
		return PathUtils.normalize(path, urlStyle);
	}

	/** The name below the base path (an empty or null base leaves the name alone), normalized. */
	public static String normalize(String name, boolean urlStyle, String basePath) {
		return PathUtils.normalize(basePath == null || basePath.length() == 0 ? name : basePath + "/" + name, urlStyle);
	}
}
