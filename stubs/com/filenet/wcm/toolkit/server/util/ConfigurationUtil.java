/*
 * Stand-in for the Workplace web application's configuration access (com.filenet.wcm toolkit), a host
 * application that can't be had here. Its configuration files are read from the directory named by the
 * system property wcm.configDir, else from the class path.
 */
package com.filenet.wcm.toolkit.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ConfigurationUtil {
	public static InputStream getConfigFileInputStream(String name) throws IOException {
		String dir = System.getProperty("wcm.configDir");
		if (dir != null && new File(dir, name).isFile())
			return new FileInputStream(new File(dir, name));
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream in = (loader != null ? loader : ConfigurationUtil.class.getClassLoader()).getResourceAsStream(name);
		if (in == null)
			throw new FileNotFoundException(name);
		return in;
	}
}
