package view.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration values by name. Unless made case-sensitive, names are held lower-cased, as the servlet
 * properties are, so "userId" finds "userid". A String[] value reads as its first element.
 */
public class ConfigStore extends Hashtable {

	private boolean caseSensitive;

	public ConfigStore() {
		this(false);
	}

	public ConfigStore(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public ConfigStore(Map values) {
		this(false);
		if (values != null)
			putAll(values);
	}

	private Object key(Object k) {
		return caseSensitive || !(k instanceof String) ? k : ((String) k).toLowerCase(Locale.ENGLISH);
	}

	public synchronized Object put(Object k, Object v) {
		return super.put(key(k), v);
	}

	public synchronized Object get(Object k) {
		return super.get(key(k));
	}

	public synchronized boolean containsKey(Object k) {
		return super.containsKey(key(k));
	}

	public void put(String k, String v) {
		put((Object) k, (Object) v);
	}

	public String get(String k) {
		return text(get((Object) k));
	}

	private static String text(Object v) {
		if (v instanceof String[])
			return ((String[]) v).length == 0 ? null : ((String[]) v)[0];
		return v == null ? null : v.toString();
	}

	public String getString(String k) {
		return get(k);
	}

	public String getValue(String k) {
		return get(k);
	}

	public String lookup(String k) {
		return get(k);
	}

	public boolean hasKey(String k) {
		return containsKey(k);
	}

	public String getString(String k, String def) {
		String v = get(k);
		return v == null ? def : v;
	}

	public String getOrDefault(String k, String def) {
		return getString(k, def);
	}

	/** Reads a path such as "redaction.URL": a name whose value is a nested map is descended by the separator. */
	public String getString(String path, String separator, String def) {
		Object v = get((Object) path);
		int i = path.indexOf(separator);
		if (v == null && i > 0) {
			Object nested = get((Object) path.substring(0, i));
			if (nested instanceof Map)
				v = new ConfigStore((Map) nested).getString(path.substring(i + separator.length()), separator, null);
		}
		return v == null ? def : text(v);
	}

	public String findString(String path, String separator, String def) {
		return getString(path, separator, def);
	}

	public boolean getBoolean(String k, boolean def) {
		return BoolParser.parseBoolean(get(k), def);
	}

	public int getInt(String k, int def) {
		return BoolParser.parseInt(get(k), def);
	}

	/** Adds the properties whose names start with the prefix, under the rest of their names. */
	public void addProperties(Properties props, String prefix) {
		for (Iterator i = props.keySet().iterator(); i.hasNext();) {
			String k = (String) i.next();
			if (k.toLowerCase(Locale.ENGLISH).startsWith(prefix.toLowerCase(Locale.ENGLISH)))
				put(k.substring(prefix.length()), props.getProperty(k));
		}
	}

	public void load(InputStream in) throws IOException {
		Properties p = new Properties();
		p.load(in);
		putAll(p);
	}
}
