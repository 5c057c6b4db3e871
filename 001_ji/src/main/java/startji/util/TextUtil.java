package startji.util;

import java.util.Locale;

/** Text helpers: replacement and normalising of names. */
public class TextUtil {

	public static String replace(String text, String from, String to) {
		return StringUtils.replace(text, from, to);
	}

	/** Trims and lower-cases a name for comparison; null stays null. */
	public static String normalize(String name) {
		return name == null ? null : name.trim().toLowerCase(Locale.ENGLISH);
	}
}
