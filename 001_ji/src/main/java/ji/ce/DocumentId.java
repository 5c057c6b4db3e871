/*
 * Builds a document reference from request parameters. Named parameters are read first. Only when
 * they give no id is the query of originalDocURL read: its id is taken, and its object store and
 * vsId only fill gaps. If the id or object store is still missing after both steps, this is logged
 * and thrown as IllegalArgumentException.
 */
package ji.ce;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import ji.logging.jiLogger;

/**
 * A content engine document: object store name, version series id and document id, taken from
 * the parameters objectStoreName, vsId and id, or from the query of originalDocURL.
 */
public class DocumentId {
	public String objectStore;
	public String vsId;
	private String id;

	public String getId() {
		return id;
	}

	public static DocumentId parse(Map params, jiLogger logger) {
		DocumentId d = new DocumentId();
		d.objectStore = value(params, "objectStoreName");
		d.vsId = value(params, "vsId");
		d.id = value(params, "id");
		String url = value(params, "originalDocURL");
		if (d.id == null && url != null && url.indexOf('?') != -1) {
			for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				// A pair without '=' gets an empty value; since that is not null, it passes the
				// final check.
				String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
				// If the query repeats id, the last occurrence wins.
				if ("objectStoreName".equals(name) && d.objectStore == null)
					d.objectStore = v;
				else if ("vsId".equals(name) && d.vsId == null)
					d.vsId = v;
				else if ("id".equals(name))
					d.id = v;
			}
		}
		if (d.id == null || d.objectStore == null) {
			if (logger != null)
				logger.log("No document id or object store in request: " + params.keySet());
			throw new IllegalArgumentException("Missing document id or object store name");
		}
		return d;
	}

	private static String value(Map params, String name) {
		Object v = params.get(name);
		// A servlet-style String[] yields its first element; an empty array or an empty string
		// counts as absent.
		if (v instanceof String[])
			v = ((String[]) v).length == 0 ? null : ((String[]) v)[0];
		return v == null || v.toString().length() == 0 ? null : v.toString();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this fallback only keeps the raw text.
			return s;
		}
	}

	@Override
	public String toString() {
		return objectStore + "-" + vsId + "-" + id;
	}
}
