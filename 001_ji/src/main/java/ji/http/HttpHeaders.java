package ji.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered, case-insensitive store of HTTP header fields. Several values may be held under one
 * name. The name "" holds the status line, which is kept first and reported with a null key.
 */
public class HttpHeaders {

	/** Entries as {name, value}, in the order they were added. */
	protected final List<String[]> fields = new ArrayList<String[]>();

	public void addHeader(String name, String value) {
		if ("".equals(name)) {
			setHeader(name, value);
		} else {
			fields.add(new String[] { name, value });
		}
	}

	/** Replaces every value held under the name. */
	public void setHeader(String name, String value) {
		remove(name);
		if ("".equals(name)) {
			fields.add(0, new String[] { name, value });
		} else {
			fields.add(new String[] { name, value });
		}
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	public void addDateHeader(String name, Date value) {
		addHeader(name, HttpDates.format(value));
	}

	public void setDateHeader(String name, Date value) {
		setHeader(name, HttpDates.format(value));
	}

	/** The first value of the header, or null. */
	public String getHeader(String name) {
		for (String[] f : fields) {
			if (f[0].equalsIgnoreCase(name)) {
				return f[1];
			}
		}
		return null;
	}

	/** The last value of the header, or null, as URLConnection.getHeaderField gives it. */
	public String getHeaderField(String name) {
		String result = null;
		for (String[] f : fields) {
			if (f[0].equalsIgnoreCase(name)) {
				result = f[1];
			}
		}
		return result;
	}

	/** -1 when the header is missing; a value that is not a number throws NumberFormatException. */
	public int getIntHeader(String name) {
		String value = getHeader(name);
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	/** -1 when the header is missing; a value that is not an HTTP date throws IllegalArgumentException. */
	public long getDateHeader(String name) {
		String value = getHeader(name);
		if (value == null) {
			return -1;
		}
		try {
			return HttpDates.parse(value).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(value);
		}
	}

	/** A parameter of a header value, e.g. filename of Content-Disposition. */
	public String getHeaderParam(String name, String param) {
		return getParameter(getHeader(name), param);
	}

	public boolean containsHeader(String name) {
		return getHeader(name) != null;
	}

	public Enumeration getHeaderNames() {
		return Collections.enumeration(getHeaderMap().keySet());
	}

	public Enumeration getHeaders(String name) {
		List<String> values = new ArrayList<String>();
		for (String[] f : fields) {
			if (f[0].equalsIgnoreCase(name)) {
				values.add(f[1]);
			}
		}
		return Collections.enumeration(values);
	}

	/**
	 * Name (as first spelt) to list of values, the status line under the null key, as
	 * URLConnection.getHeaderFields gives them.
	 */
	public Map getHeaderMap() {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (String[] f : fields) {
			String key = "".equals(f[0]) ? null : f[0];
			for (String k : map.keySet()) {
				if (k != null && k.equalsIgnoreCase(key)) {
					key = k;
				}
			}
			List<String> values = map.get(key);
			if (values == null) {
				map.put(key, values = new ArrayList<String>());
			}
			values.add(f[1]);
		}
		return map;
	}

	/** The name of the n-th field (null for the status line or past the end). */
	public String getHeaderKey(int n) {
		return n < 0 || n >= fields.size() || "".equals(fields.get(n)[0]) ? null : fields.get(n)[0];
	}

	public String getHeaderValue(int n) {
		return n < 0 || n >= fields.size() ? null : fields.get(n)[1];
	}

	/** The locale of the first language in Accept-Language or Content-Language, else the default. */
	public Locale getLocale() {
		String value = getHeader("Accept-Language");
		if (value == null) {
			value = getHeader("Content-Language");
		}
		if (value != null) {
			String tag = value.split("[,;]")[0].trim();
			if (tag.length() > 0 && !"*".equals(tag)) {
				String[] p = tag.split("[-_]");
				return p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
			}
		}
		return Locale.getDefault();
	}

	public void clear() {
		fields.clear();
	}

	private void remove(String name) {
		for (int i = fields.size() - 1; i >= 0; i--) {
			if (fields.get(i)[0].equalsIgnoreCase(name)) {
				fields.remove(i);
			}
		}
	}

	/**
	 * The named parameter of a header value such as <code>form-data; name="a"; filename="b.txt"</code>,
	 * unquoted, or null. Parameter names ignore case; a ';' inside quotes does not split.
	 */
	public static String getParameter(String headerValue, String param) {
		if (headerValue == null || param == null) {
			return null;
		}
		int i = nextParam(headerValue, 0) + 1;
		while (i < headerValue.length()) {
			int end = nextParam(headerValue, i);
			String p = headerValue.substring(i, end);
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') {
					v = v.substring(1, v.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
				}
				return v;
			}
			i = end + 1;
		}
		return null;
	}

	/** The index of the next ';' outside quotes at or after from, or the length. */
	private static int nextParam(String s, int from) {
		boolean quoted = false;
		for (int i = from; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && quoted) {
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ';' && !quoted) {
				return i;
			}
		}
		return s.length();
	}
}
