package view.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Parameters of a burn or control request, name to String or String[] (as in a servlet parameter map).
 * Names are case-sensitive unless built from properties, which hold lower-cased names.
 */
public class BurnParameters extends Hashtable {

	private boolean caseSensitive;
	private boolean trimValues;
	private boolean keepEmpty;

	public BurnParameters() {
		caseSensitive = true;
		keepEmpty = true;
	}

	public BurnParameters(Properties props) {
		this(props, false, true, false);
	}

	public BurnParameters(Properties props, boolean caseSensitive, boolean trimValues, boolean keepEmpty) {
		this.caseSensitive = caseSensitive;
		this.trimValues = trimValues;
		this.keepEmpty = keepEmpty;
		if (props != null)
			putAll(props);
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

	/** Adds a value; a name given several values holds them all, in order. */
	public void addValue(String name, String value) {
		String[] old = getParameterValues(name);
		String[] v = new String[old == null ? 1 : old.length + 1];
		if (old != null)
			System.arraycopy(old, 0, v, 0, old.length);
		v[v.length - 1] = value;
		put(name, old == null ? (Object) value : v);
	}

	public String[] getParameterValues(String name) {
		Object v = get(name);
		return v == null ? null : v instanceof String[] ? (String[]) v : new String[] { v.toString() };
	}

	public String getValue(String name) {
		String[] v = getParameterValues(name);
		String s = v == null || v.length == 0 ? null : trimValues && v[0] != null ? v[0].trim() : v[0];
		return s != null && s.length() == 0 && !keepEmpty ? null : s;
	}

	public String getProperty(String name) {
		return getValue(name);
	}

	public String getParameter(String name) {
		return getValue(name);
	}

	public String getValueOrDefault(String name, String def) {
		String v = getValue(name);
		return v == null ? def : v;
	}

	public String getString(String name, String def) {
		return getValueOrDefault(name, def);
	}

	public Enumeration getParameterNames() {
		return keys();
	}

	/** The value split at the separator, each part trimmed and empty parts left out. */
	public Iterator getValueList(String name, String separator) {
		ArrayList list = new ArrayList();
		String v = getValue(name);
		for (StringTokenizer st = new StringTokenizer(v == null ? "" : v, separator); st.hasMoreTokens();) {
			String s = st.nextToken().trim();
			if (s.length() > 0)
				list.add(s);
		}
		return list.iterator();
	}

	/** The entries whose names start with the prefix, under their full names. */
	public Map getPrefixedValues(String prefix) {
		return subset(prefix, false);
	}

	/** The entries whose names start with the prefix, under the rest of their names ("module_print" gives "print"). */
	public Map getSubset(String prefix) {
		return subset(prefix, true);
	}

	private Map subset(String prefix, boolean strip) {
		String p = (String) key(prefix);
		Hashtable result = new Hashtable();
		for (Iterator i = entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String k = e.getKey().toString();
			if (k.startsWith(p))
				result.put(strip ? k.substring(p.length()) : k, e.getValue());
		}
		return result;
	}
}
