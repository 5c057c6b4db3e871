package ji.http;

import java.net.URLConnection;

/**
 * The header of an HTTP response.
 */
public class ResponseHeader extends HttpDates {

	public ResponseHeader() {
	}

	public ResponseHeader(URLConnection connection) {
		super(connection);
	}

	/** The media type of Content-Type without its parameters, or null. */
	public String getContentType() {
		String type = getHeader("Content-Type");
		return type == null ? null : type.split(";")[0].trim();
	}
}
