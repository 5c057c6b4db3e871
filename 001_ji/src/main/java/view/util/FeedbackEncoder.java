package view.util;

/** Keeps a feedback line on one line: '%', CR and LF become %25, %0D and %0A. */
public class FeedbackEncoder {

	public static String encode(String line) {
		return BoolParser.replace(BoolParser.replace(BoolParser.replace(line, "%", "%25"), "\r", "%0D"), "\n", "%0A");
	}
}
