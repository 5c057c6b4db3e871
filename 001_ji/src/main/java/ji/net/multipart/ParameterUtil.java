package ji.net.multipart;

import java.util.Locale;

public class ParameterUtil {

	/** A trimmed, lower-cased name without a leading "com." ("" for null). */
	public static String clean(String name) {
		String result = name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH);
		return result.startsWith("com.") ? result.substring(4) : result;
	}
}
