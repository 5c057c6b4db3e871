package view.util;

public class ViewerUtil {

	public static boolean defaultSmoothing = true;
	private static volatile boolean aborted;

	public static boolean isServerSide() {
		return BoolParser.isServer();
	}

	public static boolean isEmpty(Object o) {
		return o == null || o.toString().length() == 0;
	}

	public static boolean isAborted() {
		return aborted;
	}

	public static void setAborted(boolean on) {
		aborted = on;
	}

	/** The build the libraries must be paired with: the full viewer version. */
	public static String getBuildId() {
		return ContextUtil.getVersion();
	}
}
