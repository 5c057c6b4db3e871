package ji.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL (percent) encoding of a value in a given character set.
 */
public class UrlEncoder {

	/**
	 * @param spaceAsPlus a space becomes '+' rather than %20
	 * @param keepSlash '/' is left as it is rather than %2F
	 */
	public static String encode(String value, String charset, boolean spaceAsPlus, boolean keepSlash)
			throws UnsupportedEncodingException {
		String result = URLEncoder.encode(value, charset);
		if (!spaceAsPlus) {
			result = result.replace("+", "%20");
		}
		if (keepSlash) {
			result = result.replace("%2F", "/");
		}
		return result;
	}
}
