/*
 * Keeps one key/value table per context id, created on first set; both methods lock the class.
 */
package view.util;

import java.util.Hashtable;

/** Values shared under a context (parent) id, e.g. a burn's log settings. */
public class PropertyStore {

	private static final Hashtable contexts = new Hashtable();

	public static synchronized void set(String context, Object key, Object value) {
		Hashtable values = (Hashtable) contexts.get(context);
		if (values == null)
			contexts.put(context, values = new Hashtable());
		// A null value removes the key, as Hashtable rejects null values.
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public static synchronized Object get(Object key, String context) {
		// A null context reads as empty, as Hashtable rejects null keys.
		Hashtable values = context == null ? null : (Hashtable) contexts.get(context);
		return values == null ? null : values.get(key);
	}
}
