package ji.http;

import java.net.URLConnection;
import java.text.ParseException;
import java.util.Date;

import jibs.FallbackDateFormat;

/**
 * Header store with HTTP date handling. Dates are written in RFC 1123 form (GMT) and read in
 * RFC 1123, RFC 850 or asctime form (see {@link FallbackDateFormat}).
 */
public class HttpDates extends HttpHeaders {

	public HttpDates() {
	}

	/** Holds the response header fields of the connection, the status line first. */
	public HttpDates(URLConnection connection) {
		String value;
		for (int i = 0; (value = connection.getHeaderField(i)) != null; i++) {
			String key = connection.getHeaderFieldKey(i);
			addHeader(key == null ? "" : key, value);
		}
	}

	/** Adds a header whose value carries parameters, each {name, value}; null values are left out. */
	public void addHeader(String name, String value, String[][] parameters) {
		StringBuilder sb = new StringBuilder(value == null ? "" : value);
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			if (parameters[i][1] != null) {
				sb.append("; ").append(parameters[i][0]).append("=\"")
						.append(parameters[i][1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
		}
		addHeader(name, sb.toString());
	}

	/** Sets a date header; a null date leaves the header out. */
	public void setDate(String name, Date date) {
		if (date != null) {
			setDateHeader(name, date);
		}
	}

	public static String format(Date date) {
		return new FallbackDateFormat().format(date);
	}

	public static Date parse(String text) throws ParseException {
		return new FallbackDateFormat().parse(text.trim());
	}
}
