/*
 * Builds a servlet's configuration as a Properties object. loadProperties reads the servlet's own
 * properties file through ServerProperties, lowercases every key, then applies pipe-separated
 * overrides taken from a system property named after the log category. addParentProperties and
 * addPropertyIfAbsent later merge in parent values without replacing keys the child already holds,
 * comparing lowercased keys.
 */
package ji.server.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import ji.server.ServerException;
import ji.logging.jiLogger;
import view.util.NameValuePair;
import startji.util.StringUtils;

/**
 * Loads the properties of a servlet and merges in parent and system overrides.
 */
public class ServletProperties {

	public static final Properties loadProperties(
		String logCategory,
		HttpServlet servlet,
		boolean log,
		jiLogger logWriter,
		String webInfDir)
		throws ServerException {
		// The file name comes from the servlet name, so a servlet named "viewer" reads
		// "viewer.properties".
		String filename = servlet.getServletName() + ".properties";
		ServletConfig sc = servlet.getServletConfig();
		ConfigWrapper cw = new ConfigWrapper(sc, log);
		ServletContext ctx = servlet.getServletContext();
		Properties proper = new Properties();
		
		ServerProperties.loadProperties(
			new PropertyStore(proper),
			cw,
			ctx,
			webInfDir,
			filename,
			logWriter,
			logCategory);

		// Ensure properties have valid keys

		ArrayList vector = new ArrayList(proper.keySet().size());

		// Keys are copied into a list first because the loop removes and re-adds entries, which
		// would break iteration over the live key set.
		vector.addAll(proper.keySet());

		String key = null;
		Object value = null;
		if (logWriter != null) {
			logWriter.log("Properties: ");
		}
		for (int ii = 0; ii < vector.size(); ii++) {
			key = (String) vector.get(ii);
			// The entry is removed before it is re-added so a mixed-case key does not remain
			// beside its lowercase copy; if two keys differ only by case, the one later in list
			// order wins.
			value = proper.remove(key);
			key = StringUtils.toLowerCase(key);
			proper.put(key, value);
			if (logWriter != null) {
				logWriter.log("   " + key + "=" + value);
			}
		}

		// Each "|"-separated token becomes a NameValuePair whose lowercased name overrides any
		// value from the file.
		String overrideFile = System.getProperty(logCategory + ".config");
		if (overrideFile != null) {
			servlet.log(
				"Overriding with properties set on system parameters: "
					+ overrideFile);
			StringTokenizer st =
				new StringTokenizer(overrideFile, "|");
			NameValuePair p = null;
			while (st.hasMoreTokens()) {
				p = new NameValuePair(st.nextToken());
				proper.put(p.getName().toLowerCase(Locale.ENGLISH), p.getValue());
				servlet.log("System parameter override: " + p);
			}
		}
		try {
			// Any value, even empty, sets the system property that ServerSupport.checkLicense
			// reads to skip its license check.
			if (proper.get("ignorejicheck") != null) {
				// pass the flag on as a system property
				System.setProperty("ignorejicheck", "true");
			}
		} catch (Exception exp) {
		}
		return proper;
	} // end loadProperties 


	/**
	* Add properties from parent only if not already defined in section
	*/
	public static final void addParentProperties(
		Properties childProps,
		Properties parentProps,
		HttpServlet servlet,
		boolean removeParentComponent,
		String parentComponent) {
		// Nothing is copied unless removeParentComponent is true; each parent key is first renamed
		// through getLocalParamName.
		if (removeParentComponent && parentProps != null) {
			String key;
			for (
				Iterator iter = parentProps.keySet().iterator();
				iter.hasNext();
				) {
				key = (String) iter.next();
				addPropertyIfAbsent(
					childProps,
					ServerProperties.getLocalParamName(key, parentComponent),
					parentProps.getProperty(key),
					"Parent",
					servlet);
			}
		}
	}

	/**
	* Add property to props only if not already present.
	*/
	public static final void addPropertyIfAbsent(
		Properties props,
		String key,
		String value,
		String type,
		HttpServlet servlet) {
		// The key is lowercased to match keys from loadProperties, so an existing child value
		// always wins, and only additions are logged.
		String lowerKey = key.toLowerCase(Locale.ENGLISH);
		if (!props.containsKey(lowerKey)) {
			props.setProperty(lowerKey, value);
			servlet.log(
				type
					+ " property added in "
					+ servlet.getServletName()
					+ ":  "
					+ key
					+ "="
					+ value);
		}
	} // end addPropertyIfAbsent()

} // end class Serverlet properties
