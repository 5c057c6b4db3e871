package view.util;

import java.util.Hashtable;
import java.util.StringTokenizer;

import ji.document.DocumentFlags;
import ji.document.flags.FlagDefinition;

/**
 * Feature flags of a document or burn context (a log or parent id), as held by ji.document.DocumentFlags
 * (the settings of one context extend this class). An unregistered context reads the flag's default.
 */
public abstract class FlagUtils {

	private String id;

	public static void register(String id) {
		DocumentFlags.register(id);
	}

	/** The context's settings, or null when it is not registered. */
	public static FlagUtils get(String id) {
		FlagUtils f = DocumentFlags.get(id);
		if (f != null)
			f.id = id;
		return f;
	}

	/** Unregisters the context these settings were looked up under. */
	public void dispose() {
		DocumentFlags.unregister(id);
	}

	/** Takes the configuration's values over these settings. */
	public void apply(ConfigStore config) {
		addParameters(config);
	}

	public abstract void addParameters(Hashtable parameters);

	public static boolean isEnabled(FlagDefinition flag, String id) {
		return DocumentFlags.isEnabled(id, flag);
	}

	public static boolean isSet(FlagDefinition flag, String id) {
		return DocumentFlags.isSet(id, flag);
	}

	public static boolean isFlagSet(FlagDefinition flag, String id) {
		return DocumentFlags.isSet(id, flag);
	}

	public static boolean matches(FlagDefinition flag, String id) {
		return DocumentFlags.isSet(id, flag);
	}

	public static void setFlag(FlagDefinition flag, boolean on, String id) {
		DocumentFlags.forLog(id).setFlag(flag, on);
	}

	public static long getLong(FlagDefinition flag, String id) {
		DocumentFlags d = DocumentFlags.get(id);
		String v = d != null ? d.getValue(flag) : flag.getDefault();
		try {
			return Long.parseLong(v.trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	/** True when the flag's comma-separated list (its global value) holds the item, ignoring case. */
	public static boolean contains(FlagDefinition flag, String item) {
		for (StringTokenizer st = new StringTokenizer(flag.getDefault() == null ? "" : flag.getDefault(), ","); item != null && st.hasMoreTokens();)
			if (st.nextToken().trim().equalsIgnoreCase(item))
				return true;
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
