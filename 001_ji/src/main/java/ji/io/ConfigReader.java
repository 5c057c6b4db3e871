package ji.io;

/**
 * Options of a context, read from the system properties "context.key", else "key". An option that
 * is not set answers false or 0, and a key that is a number (as BoolParser.COLOR_DEPTH, the default
 * depth itself) answers its own value.
 */
public class ConfigReader {

	private final String context;

	public ConfigReader(String context) {
		this.context = context;
	}

	private String get(Object key) {
		String v = System.getProperty(context + "." + key);
		return v != null ? v : System.getProperty(String.valueOf(key));
	}

	public boolean getBoolean(Object key) {
		String v = get(key);
		return v != null ? Boolean.parseBoolean(v.trim()) : key instanceof Boolean && (Boolean) key;
	}

	public long getLong(Object key) {
		String v = get(key);
		return v != null ? Long.parseLong(v.trim()) : key instanceof Number ? ((Number) key).longValue() : 0L;
	}

	public int getInt(Object key) {
		return (int) getLong(key);
	}
}
