package ji.filter.external;

import java.util.Map;

import ji.filter.FilterConfig2;
import ji.filter.FilterRegistry;
import ji.filter.FilterSettings;

/**
 * An external filter as the configuration names it. "externalFilters" lists the names; for each,
 * "externalFilter.NAME.decoder" is the decoder class (a ji.filter.Decoder) and ".types" the MIME
 * types and extensions it reads; optional ".libraries" (comma-separated), ".libraryPath",
 * ".libraryFlags", ".label", ".dpi" (200), ".memoryLimit" (bytes for render bands, 64 MB) and
 * ".enabled" (true).
 */
public class ExternalFilterSettings extends FilterSettings implements ExternalFilterHost, FilterConfig2 {

	private final String name;
	private final Map<?, ?> config;
	private int dpi;

	public ExternalFilterSettings(String name, Map<?, ?> config) {
		super(name, (String) config.get("externalFilter." + name + ".decoder"), split(value(config, name, "types", "")));
		this.name = name;
		this.config = config;
		dpi = Integer.parseInt(get("dpi", "200"));
	}

	/** Registers the configured external filters ahead of the built-in ones. */
	public static void configure(Map<?, ?> config) {
		for (String name : String.valueOf(config.get("externalFilters") == null ? "" : config.get("externalFilters")).split("\\s*,\\s*")) {
			if (name.length() > 0) {
				FilterRegistry.register(new ExternalFilterSettings(name, config));
			}
		}
	}

	private static String value(Map<?, ?> config, String name, String key, String dflt) {
		Object v = config.get("externalFilter." + name + "." + key);
		return v == null ? dflt : v.toString().trim();
	}

	private String get(String key, String dflt) {
		return value(config, name, key, dflt);
	}

	private static String[] split(String list) {
		String[] s = list.toLowerCase().split("\\s*,\\s*");
		return s.length == 1 && s[0].length() == 0 ? new String[0] : s;
	}

	public String getName() {
		return name;
	}

	public String[] getLibraries() {
		String l = get("libraries", "");
		return l.length() == 0 ? null : l.split("\\s*,\\s*");
	}

	public int getLibraryFlags() {
		return Integer.parseInt(get("libraryFlags", "0"));
	}

	public String getLibraryPath() {
		return get("libraryPath", null);
	}

	public boolean supportsType(String type) {
		return handles(type);
	}

	public boolean isEnabled() {
		return Boolean.parseBoolean(get("enabled", "true"));
	}

	public boolean supportsName(String n) {
		return name.equalsIgnoreCase(n);
	}

	public String getFileInfo() {
		return get("label", name);
	}

	/** Enabled and its decoder class can be loaded. */
	public boolean isAvailable() {
		try {
			return isEnabled() && getDecoderClass() != null && Class.forName(getDecoderClass()) != null;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public synchronized int getDpi() {
		return dpi;
	}

	public synchronized void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public int getMemoryLimit() {
		return Integer.parseInt(get("memoryLimit", String.valueOf(64 << 20)));
	}

	public FilterConfig2 getHostFilter() {
		return this;
	}

	/** The settings keep nothing per document. */
	public void release() {
	}
}
