package view.util;

public class StreamerContext {

	/** The number in the text, or -1. */
	public static int toInt(String s) {
		return BoolParser.parseInt(s, -1);
	}
}
