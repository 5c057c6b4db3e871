package view.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/** Reads and edits the query part of a URL ("path?a=1&b=2"). Names match exactly; values are UTF-8 URL-encoded. */
public class QueryUtil {

	/** The raw (still encoded) value of the first parameter of that name, or null. */
	public static String getQueryParameter(String url, String name) {
		int q = url.indexOf('?');
		if (q == -1)
			return null;
		String[] parts = url.substring(q + 1).split("&");
		for (int i = 0; i < parts.length; i++) {
			int e = parts[i].indexOf('=');
			if ((e == -1 ? parts[i] : parts[i].substring(0, e)).equals(name))
				return e == -1 ? "" : parts[i].substring(e + 1);
		}
		return null;
	}

	/** The decoded value of the first parameter of that name, or null. */
	public static String getParameter(String url, String name) {
		String v = getQueryParameter(url, name);
		try {
			return v == null ? null : URLDecoder.decode(v, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** Appends name=value (a null value gives an empty one). */
	public static String addParameter(String url, String name, String value) {
		try {
			String v = value == null ? "" : URLEncoder.encode(value, "UTF-8");
			return url + (url.indexOf('?') == -1 ? "?" : url.endsWith("?") || url.endsWith("&") ? "" : "&") + name + "=" + v;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** Removes every parameter of that name; a query left empty loses its "?". */
	public static String removeParameter(String url, String name) {
		int q = url.indexOf('?');
		if (q == -1)
			return url;
		StringBuffer sb = new StringBuffer();
		String[] parts = url.substring(q + 1).split("&");
		for (int i = 0; i < parts.length; i++) {
			int e = parts[i].indexOf('=');
			if (parts[i].length() > 0 && !(e == -1 ? parts[i] : parts[i].substring(0, e)).equals(name))
				sb.append(sb.length() == 0 ? "" : "&").append(parts[i]);
		}
		return url.substring(0, q) + (sb.length() == 0 ? "" : "?" + sb);
	}

	/** Replaces every parameter of that name by one name=value at the end. */
	public static String setParameter(String url, String name, String value) {
		return addParameter(removeParameter(url, name), name, value);
	}

	/** A parameter whose value equals the given one ignoring case gets exactly that value; others stay. */
	public static String normalizeParameter(String url, String name, String value) {
		String v = getParameter(url, name);
		return v != null && v.equalsIgnoreCase(value) && !v.equals(value) ? setParameter(url, name, value) : url;
	}

	/** The URL up to the marker ("a?x=1&file=b" at "file=" gives "a?x=1&"), or the whole URL without it. */
	public static String truncateAt(String url, String marker) {
		int i = url.indexOf(marker);
		return i == -1 ? url : url.substring(0, i);
	}
}
