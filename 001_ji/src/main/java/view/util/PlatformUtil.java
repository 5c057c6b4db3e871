package view.util;

import java.io.File;
import java.util.Locale;

import ji.logging.jiLogger;

/** The platform the JVM runs on, in the names the engine table uses. The String arguments name the log context. */
public class PlatformUtil {

	private static String os() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	}

	public static boolean isMac(String context) {
		return os().startsWith("mac");
	}

	public static boolean isLinux(String context) {
		return os().startsWith("linux");
	}

	public static boolean isUnix(String context) {
		String os = os();
		return os.startsWith("sunos") || os.startsWith("solaris") || os.startsWith("aix") || os.startsWith("hp-ux")
				|| os.indexOf("bsd") != -1;
	}

	public static boolean isPosix(String context) {
		return isLinux(context) || isUnix(context) || isMac(context);
	}

	/** "win32", "sunos", "linux", "aix", "macosx", or else the lower-cased os.name. */
	public static String getOsName(String context) {
		String os = os();
		if (os.startsWith("windows"))
			return "win32";
		if (os.startsWith("sunos") || os.startsWith("solaris"))
			return "sunos";
		if (os.startsWith("mac"))
			return "macosx";
		return os.startsWith("linux") ? "linux" : os.startsWith("aix") ? "aix" : os;
	}

	public static String getOsArch(String context) {
		return System.getProperty("os.arch", "");
	}

	/** "x86", "x86_64", "sparc", "powerpc", or else the raw os.arch. */
	public static String getArchitecture(String context, jiLogger logger) {
		String a = getOsArch(context).toLowerCase(Locale.ENGLISH);
		String r = a.equals("amd64") || a.equals("x86_64") ? "x86_64"
				: a.matches("i[3-6]86|x86") ? "x86" : a.startsWith("sparc") ? "sparc" : a.startsWith("ppc") || a.startsWith("power") ? "powerpc" : a;
		if (logger != null)
			logger.log("Architecture " + a + " taken as " + r);
		return r;
	}

	public static String getOsVersion(String context) {
		return System.getProperty("os.version", "");
	}

	public static String getJavaVersion(String context) {
		return System.getProperty("java.version", "");
	}

	private static int[] majorMinor(String version) {
		String[] p = (version == null ? "" : version).split("[^0-9]+");
		int[] r = new int[2];
		for (int i = 0, j = 0; i < p.length && j < 2; i++)
			if (p[i].length() > 0)
				r[j++] = Integer.parseInt(p[i]);
		return r;
	}

	/** True when the version is at least major.minor; -1 leaves that part unbounded. */
	public static boolean isAtLeast(String version, int major, int minor) {
		int[] v = majorMinor(version);
		return major == -1 || v[0] > major || (v[0] == major && (minor == -1 || v[1] >= minor));
	}

	/** True when the version is at most major.minor; -1 leaves that part unbounded. */
	public static boolean isAtMost(String version, int major, int minor) {
		int[] v = majorMinor(version);
		return major == -1 || v[0] < major || (v[0] == major && (minor == -1 || v[1] <= minor));
	}

	public static boolean isPoolSupported(String context) {
		return true;
	}

	/** The product a servlet serves: the name of its directory. */
	public static String getProduct(String servletDirectory) {
		return servletDirectory == null ? "" : new File(servletDirectory).getName();
	}

	/** The PDF binding draws pages straight into an output file on every platform. */
	public static boolean isDirectRenderSupported() {
		return true;
	}

	/** No file is kept from conversion by its name on this server. */
	public static boolean isRestricted(String fileName) {
		return false;
	}

	/** A file name tells nothing of a password; protected documents fail when opened. */
	public static boolean isProtected(String fileName) {
		return false;
	}
}
