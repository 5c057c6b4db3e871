package startji.util;

import java.util.Locale;
import java.util.StringTokenizer;

/** String helpers shared by the server code. */
public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Property keys are held lower-cased (Locale.ENGLISH), so lookups ignore the case of the name. */
	public static Object toKey(String name) {
		return toLowerCase(name);
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ENGLISH);
	}

	public static int parseInt(String s, int defaultValue) {
		try {
			return s == null ? defaultValue : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Replaces every occurrence of <code>from</code>; null text or an empty <code>from</code> gives the text back. */
	public static String replace(String text, String from, String to) {
		if (text == null || isEmpty(from))
			return text;
		StringBuffer sb = new StringBuffer();
		int start = 0, i;
		while ((i = text.indexOf(from, start)) != -1) {
			sb.append(text.substring(start, i)).append(to);
			start = i + from.length();
		}
		return sb.append(text.substring(start)).toString();
	}

	/**
	 * Compares a dotted version such as "1.2" or "1.10.3" with the numbers given: negative when older,
	 * 0 when equal, positive when newer. Missing or unreadable parts count as 0.
	 */
	public static int compareVersion(String version, int[] against) {
		StringTokenizer st = new StringTokenizer(version == null ? "" : version, ".");
		int n = Math.max(st.countTokens(), against.length);
		for (int i = 0; i < n; i++) {
			int v = st.hasMoreTokens() ? parseInt(st.nextToken(), 0) : 0;
			int a = i < against.length ? against[i] : 0;
			if (v != a)
				return v < a ? -1 : 1;
		}
		return 0;
	}

	/** Sleeps for <code>millis</code>, at most <code>maxMillis</code>; an interrupt ends the sleep and stays set. */
	public static void sleep(int millis, int maxMillis, String logName) {
		try {
			Thread.sleep(Math.max(0, Math.min(millis, maxMillis)));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
