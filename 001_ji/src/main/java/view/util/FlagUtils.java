package view.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Feature flags of one document or burn context (a parent id). A context is registered, gets its values
 * from its configuration (apply) or setFlag, and is disposed at the end. A flag is named by its identifier's
 * text, case-insensitively; an unset flag, or a context never registered, reads as off.
 */
public class FlagUtils {

	private static final Hashtable contexts = new Hashtable();

	private final String id;
	private final Hashtable values = new Hashtable();

	private FlagUtils(String id) {
		this.id = id;
	}

	public static void register(String id) {
		if (!contexts.containsKey(id))
			contexts.put(id, new FlagUtils(id));
	}

	/** The context's flags, or null when it is not registered. */
	public static FlagUtils get(String id) {
		return id == null ? null : (FlagUtils) contexts.get(id);
	}

	public void dispose() {
		contexts.remove(id);
	}

	private static String name(Object flag) {
		return String.valueOf(flag).toLowerCase(Locale.ENGLISH);
	}

	/** Takes every configured value whose name is a flag name. */
	public void apply(ConfigStore config) {
		for (Iterator i = config.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (e.getValue() != null)
				values.put(name(e.getKey()), e.getValue().toString());
		}
	}

	private static String value(Object flag, String id) {
		FlagUtils f = get(id);
		return f == null ? null : (String) f.values.get(name(flag));
	}

	public static void setFlag(Object flag, boolean on, String id) {
		register(id);
		get(id).values.put(name(flag), String.valueOf(on));
	}

	public static boolean isEnabled(Object flag, String id) {
		return BoolParser.parseBoolean(value(flag, id), false);
	}

	public static boolean isSet(Object flag, String id) {
		return isEnabled(flag, id);
	}

	public static boolean isFlagSet(Object flag, String id) {
		return isEnabled(flag, id);
	}

	public static boolean matches(Object flag, String id) {
		return isEnabled(flag, id);
	}

	public static long getLong(Object flag, String id) {
		try {
			return Long.parseLong(value(flag, id).trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	/** True when the flag's comma-separated list holds the item (case-insensitive). */
	public static boolean contains(Object flag, String item) {
		for (Iterator i = contexts.values().iterator(); item != null && i.hasNext();) {
			String v = (String) ((FlagUtils) i.next()).values.get(name(flag));
			for (StringTokenizer st = new StringTokenizer(v == null ? "" : v, ","); st.hasMoreTokens();)
				if (st.nextToken().trim().equalsIgnoreCase(item))
					return true;
		}
		return false;
	}

	/** New abort flags start cleared. */
	public static boolean defaultAbortState() {
		return false;
	}

	public static boolean defaultReason() {
		return false;
	}
}
