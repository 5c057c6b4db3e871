package ji.server.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

import startji.util.StringUtils;

public class UrlCodec {

	/**
	 * This is a wrapper for the URLEncoder
	 */
	public static final String encode(String str) {
		return URLEncoder.encode(str); 
	}

	/**
	 * This is a wrapper for the URLDecoder
	 */
	public static final String decode(String str) {
		// Uses the platform default charset and turns '+' into a space.
		return URLDecoder.decode(str);
	}
	
	/**
	 * Decodes the string, keeping literal '+' characters instead of turning them into spaces
	 */
	public static final String decodeWithPlus(String str) {
	  // "a+b" decodes to "a+b", not "a b"; "%2B" already present also decodes to '+'.
	  return URLDecoder.decode(StringUtils.replace(str, "+", "%2B"));
	}
}
