package ji.net.cookie;

import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ji.logging.jiLogger;

/**
 * Reads cookies from a Cookie header and writes them onto an outgoing connection.
 */
public class CookieSupport {

	/**
	 * Sends the cookies (name to Vector of values) in the given request header, when the
	 * connection's host is one of hosts (or hosts is null). Values already in the header are kept.
	 */
	public static void addCookies(HttpURLConnection conn, Vector hosts, Hashtable cookies, String header,
			jiLogger logger) {
		String host = conn.getURL().getHost();
		boolean match = hosts == null;
		for (int i = 0; !match && i < hosts.size(); i++) {
			match = host.equalsIgnoreCase(String.valueOf(hosts.elementAt(i)));
		}
		if (!match || cookies == null || cookies.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		String old = conn.getRequestProperty(header);
		if (old != null && old.trim().length() > 0) {
			sb.append(old.trim());
		}
		for (Enumeration names = cookies.keys(); names.hasMoreElements();) {
			Object name = names.nextElement();
			Vector values = (Vector) cookies.get(name);
			for (int i = 0; values != null && i < values.size(); i++) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(name).append('=').append(values.elementAt(i));
			}
		}
		if (logger != null) {
			logger.log("Sending " + header + " to " + host);
		}
		conn.setRequestProperty(header, sb.toString());
	}

	/**
	 * Parses a Cookie header "a=1; b=2; a=3" into name to Vector of values, in order. Attributes
	 * starting with '$' (such as $Path) and pieces without a name are skipped.
	 */
	public static Hashtable parseCookies(String header, jiLogger logger) {
		Hashtable result = new Hashtable();
		String[] pieces = header.split(";");
		for (int i = 0; i < pieces.length; i++) {
			String piece = pieces[i].trim();
			int eq = piece.indexOf('=');
			String name = (eq < 0 ? piece : piece.substring(0, eq)).trim();
			if (name.length() == 0 || name.startsWith("$")) {
				continue;
			}
			Vector values = (Vector) result.get(name);
			if (values == null) {
				result.put(name, values = new Vector());
			}
			values.addElement(eq < 0 ? "" : piece.substring(eq + 1).trim());
		}
		return result;
	}
}
