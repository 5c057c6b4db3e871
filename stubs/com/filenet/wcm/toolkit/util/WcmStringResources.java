/*
 * Stand-in for the Workplace web application's string-resource registry (com.filenet.wcm toolkit), a host
 * application that can't be had here. Only the members IViewProLocalisation calls: a bundle found beside a
 * class is added to the path that string lookups search.
 */
package com.filenet.wcm.toolkit.util;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class WcmStringResources {
	private static final List<ResourceBundle> path = new ArrayList<ResourceBundle>();

	/**
	 * @return the bundle {@code bundleName} of the application, looked up with the class's loader, or null
	 *         when the application has none
	 */
	public static ResourceBundle getJarBundle(String application, String bundleName, Class<?> owner) {
		try {
			return ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), owner.getClassLoader());
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static synchronized void addStringBundleToPath(ResourceBundle bundle) {
		if (bundle != null && !path.contains(bundle))
			path.add(bundle);
	}
}
