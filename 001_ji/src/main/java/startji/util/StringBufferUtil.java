package startji.util;

public class StringBufferUtil {

	/** Replaces the characters from <code>start</code> (inclusive) to <code>end</code> (exclusive). */
	public static void replace(StringBuffer buf, int start, int end, String with) {
		buf.replace(start, end, with);
	}
}
