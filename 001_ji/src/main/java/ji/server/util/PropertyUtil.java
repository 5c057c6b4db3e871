package ji.server.util;

import java.util.Properties;

import ji.logging.jiLogger;

/** Typed reads of servlet init parameters. */
public class PropertyUtil
{
	/** The value, or def when it is absent or blank; the servlet properties hold their names in lower case. */
	public static String getString(Properties props, String key, String def)
	{
		String value = props.getProperty(key.toLowerCase(java.util.Locale.ENGLISH));
		return value == null || value.trim().length() == 0 ? def : value.trim();
	}

	public static boolean getBoolean(Properties props, String key, boolean def)
	{
		String value = getString(props, key, null);
		return value == null ? def : "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
	}

	/**
	 * A size in bytes; the value may end in k, m or g (powers of 1024) or in the unit name. Values
	 * below min give min, unreadable ones def.
	 */
	public static long getByteSize(Properties props, String key, long def, String unit, long min, jiLogger logger)
	{
		String value = getString(props, key, null);
		if (value == null) {
			return def;
		}
		String v = value.toLowerCase();
		if (unit != null && v.endsWith(unit.toLowerCase())) {
			v = v.substring(0, v.length() - unit.length()).trim();
		}
		long factor = 1;
		int k = "kmg".indexOf(v.length() > 0 ? v.charAt(v.length() - 1) : ' ');
		if (v.endsWith("b") && v.length() > 1 && "kmg".indexOf(v.charAt(v.length() - 2)) >= 0) {
			v = v.substring(0, v.length() - 1);
			k = "kmg".indexOf(v.charAt(v.length() - 1));
		}
		if (k >= 0) {
			factor = 1L << (10 * (k + 1));
			v = v.substring(0, v.length() - 1).trim();
		}
		try {
			long size = Long.parseLong(v) * factor;
			if (size < min) {
				logger.log("Value for " + key + " is too small, using " + min + " " + unit);
				return min;
			}
			return size;
		} catch (NumberFormatException e) {
			logger.log("Invalid " + key + " (" + value + "), using default " + def + " " + unit);
			return def;
		}
	}
}
