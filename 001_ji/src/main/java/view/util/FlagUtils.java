package view.util;

import java.util.StringTokenizer;

import ji.document.DocumentFlags;
import ji.document.flags.FlagDefinition;

/**
 * Feature flags of one document or burn context (a parent id), kept in the one store of
 * ji.document.DocumentFlags (which these are). A context is registered, gets its values from its
 * configuration (apply) or setFlag, and is disposed at the end. A flag is a FlagDefinition (its
 * default applies) or a name (any case, no default); a context never registered reads as the default.
 */
public abstract class FlagUtils {

	public static void register(String id) {
		DocumentFlags.register(id);
	}

	/** The context's flags, or null when it is not registered. */
	public static FlagUtils get(String id) {
		return DocumentFlags.get(id);
	}

	public abstract void dispose();

	/** Takes every configured value (names match flags in any case). */
	public abstract void apply(ConfigStore config);

	private static FlagDefinition def(Object flag) {
		return flag instanceof FlagDefinition ? (FlagDefinition) flag : new FlagDefinition(String.valueOf(flag), null);
	}

	private static String value(Object flag, String id) {
		return DocumentFlags.valueOfFlag(id, def(flag));
	}

	public static void setFlag(Object flag, boolean on, String id) {
		DocumentFlags.forLog(id).setFlag(def(flag), on);
	}

	public static boolean isEnabled(Object flag, String id) {
		return def(flag).toBoolean(value(flag, id));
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

	/** True when the flag's comma-separated list, in any registered context, holds the item (any case). */
	public static boolean contains(Object flag, String item) {
		String[] ids = DocumentFlags.registeredIds();
		for (int i = 0; item != null && i < ids.length; i++) {
			String v = value(flag, ids[i]);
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
