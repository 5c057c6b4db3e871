package view.util;

/** Settings of the server installation used by the redaction servlet. */
public class SystemSettings {

	/** Burnt images go to the relative "images" path unless configured otherwise. */
	public static boolean useLocalImagePath() {
		return true;
	}

	/** The directory for temporary burn files of a burn's parent. */
	public static String getCacheDirectory(String parentId) {
		return SystemPaths.getTempPath();
	}
}
