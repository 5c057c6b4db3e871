package ji.net;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * Makes text safe as an HTTP header value: line breaks become spaces, and text with characters
 * outside ASCII becomes an RFC 2047 encoded word.
 */
public class HeaderEncoder {

	public static String encode(String text) throws UnsupportedEncodingException {
		if (text == null) {
			return null;
		}
		return MimeUtility.encodeText(text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' '), "UTF-8", "B");
	}
}
