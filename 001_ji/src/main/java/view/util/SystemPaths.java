/*
 * Gives the JVM's temporary directory from the java.io.tmpdir property.
 */
package view.util;

public class SystemPaths {

	public static String getTempPath() {
		return System.getProperty("java.io.tmpdir");
	}
}
