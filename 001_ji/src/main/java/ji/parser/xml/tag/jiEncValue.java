package ji.parser.xml.tag;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** A parameter value sent URL-encoded (UTF-8), as the other burn specification values are. */
public class jiEncValue {
	private String encoded;

	public void setEncoded(String encoded) {
		this.encoded = encoded;
	}

	/** The decoded value; text that is not valid URL encoding is returned as it is. */
	public String getDecoded() {
		try {
			return encoded == null ? null : URLDecoder.decode(encoded, "UTF-8");
		} catch (IllegalArgumentException e) {
			return encoded;
		} catch (UnsupportedEncodingException e) {
			return encoded;
		}
	}
}
