package view.util;

public class ContextUtil {

	/** The jar whose signature marks the resources of this server (client files are extracted from it). */
	public static String current() {
		return ResourceLocations.getServerJarName();
	}
}
