package ji.res;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import ji.io.License;
import jibs.JarNames;
import startji.util.JarInfo;

/**
 * Versions of this build and its licence checks.
 * <p>
 * Versions come from the classes the code carries: <code>ji.res.jiv2</code> is the viewer
 * (client) version, <code>ji.server.external.jiv2</code> the server version. An odd build is
 * paired with the next even one (the rule of <code>jibs.UrlCodec.checkJarVersion</code>).
 * <p>
 * Licence checks refuse every licence: this build accepts none, whatever file, key, property
 * or date is given.
 */
public class LicenseChecker
{
	/** The message every licence check answers with. */
	public static final String REFUSED = "License refused: this server accepts no license.";

	public static final String CLIENT_VERSION_CLASS = "ji.res.jiv2";
	public static final String SERVER_VERSION_CLASS = "ji.server.external.jiv2";

	/** Version information loaded per log name. */
	private static final HashMap loaded = new HashMap();

	// ---------------------------------------------------------------- versions

	/** The version numbers of a jiv2 class, or null if it is absent or unreadable. */
	static int[] readVersion(String className, ClassLoader loader)
	{
		try {
			Class c = Class.forName(className, false, loader != null ? loader : LicenseChecker.class.getClassLoader());
			return jibs.Version.readVersions(c);
		} catch (Throwable t) {
			return null;
		}
	}

	static String toString(int[] v, boolean full)
	{
		if (v == null) {
			return null;
		}
		return v[0] + "." + v[1] + (full ? "." + v[2] : "");
	}

	/** The viewer version, e.g. "4.0.65" (full) or "4.0"; null if it cannot be read. */
	public static String getVersion(String logName, boolean full)
	{
		return toString(readVersion(CLIENT_VERSION_CLASS, null), full);
	}

	/** The version a licence would be issued for: the viewer version. */
	public static String getLicenseVersion(String logName, boolean full)
	{
		return getVersion(logName, full);
	}

	/**
	 * Parses "major.minor.build"; missing parts are 0. Lenient parsing reads the leading digits
	 * of each part and gives 0 for anything else (null included); strict parsing throws
	 * IllegalArgumentException for anything but one to three dot-separated numbers.
	 */
	public static int[] parseVersion(String version, boolean lenient)
	{
		int[] v = { 0, 0, 0 };
		String[] parts = version == null ? new String[0] : version.trim().split("\\.", -1);
		if (!lenient && (version == null || parts.length > 3)) {
			throw new IllegalArgumentException("Invalid version: " + version);
		}
		for (int i = 0; i < parts.length && i < 3; i++) {
			String p = parts[i].trim();
			int n = 0;
			while (n < p.length() && Character.isDigit(p.charAt(n))) {
				n++;
			}
			if (!lenient && (n == 0 || n != p.length())) {
				throw new IllegalArgumentException("Invalid version: " + version);
			}
			try {
				v[i] = n == 0 ? 0 : Integer.parseInt(p.substring(0, n));
			} catch (NumberFormatException e) {
				if (!lenient) {
					throw new IllegalArgumentException("Invalid version: " + version);
				}
			}
		}
		return v;
	}

	/** Compares major, then minor, then build: negative, 0 or positive. */
	public static int compare(int[] a, int[] b)
	{
		for (int i = 0; i < 3; i++) {
			if (a[i] != b[i]) {
				return a[i] < b[i] ? -1 : 1;
			}
		}
		return 0;
	}

	/** True if the two versions belong together: same major and minor, odd builds count as the next even one. */
	public static boolean isPaired(int[] a, int[] b)
	{
		return a != null && b != null && a[0] == b[0] && a[1] == b[1] && (a[2] + (a[2] & 1)) == (b[2] + (b[2] & 1));
	}

	/** The server version, or the viewer version where no server version class is present. */
	static int[] serverVersion()
	{
		int[] v = readVersion(SERVER_VERSION_CLASS, null);
		return v != null ? v : readVersion(CLIENT_VERSION_CLASS, null);
	}

	/**
	 * Client/server version lock: the client version must be a strict version, at least the
	 * required one, and paired with the server version.
	 */
	public static boolean checkResources(String logName, int[] required, String clientVersion)
	{
		int[] client;
		try {
			client = parseVersion(clientVersion, false);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return (required == null || compare(client, required) >= 0) && isPaired(client, serverVersion());
	}

	/** Rights check for a request: the version lock, then the licence, which is refused. */
	public static boolean check(String logName, int[] required, String clientVersion)
	{
		return checkResources(logName, required, clientVersion) && isLicensed(logName, null);
	}

	/** Loads the installed (viewer) and server versions; see JarInfo.isValid for the lock between them. */
	public static JarInfo loadVersion(URL resourcePath, String logName)
	{
		synchronized (loaded) {
			JarInfo info = (JarInfo) loaded.get(logName);
			if (info == null) {
				info = new JarInfo(getVersion(logName, true), toString(readVersion(SERVER_VERSION_CLASS, null), true));
				loaded.put(logName, info);
			}
			return info;
		}
	}

	/** Forgets the loaded version information. */
	public static void clearRepository()
	{
		synchronized (loaded) {
			loaded.clear();
		}
	}

	/** Deletes the repository copies of other versions than this one. */
	public static void deleteResources(String logName)
	{
		File root = ResourceLocator.getRoot();
		File current = new File(ResourceLocator.getBaseDir(logName));
		File[] dirs = root.listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			if (dirs[i].isDirectory() && !dirs[i].equals(current)) {
				ResourceLocator.delete(dirs[i]);
			}
		}
	}

	/** Path, relative to the web application, of the server jar's signature resource. */
	public static String getVersionPath()
	{
		String jar = JarNames.getServerJarName();
		return "ji/server/resources/" + jar.substring(0, jar.indexOf(".jar")) + ".v1";
	}

	/** The raw bytes at the URL (nothing is decoded), or those of the default when it cannot be read. */
	public static byte[] readVersionBytes(URL url, String defaultValue) throws IOException
	{
		InputStream in = null;
		try {
			in = url.openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			if (defaultValue == null) {
				throw e;
			}
			return defaultValue.getBytes("UTF-8");
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	// ---------------------------------------------------------------- licences: all refused

	/** Startup licence of a product: refused, so the message is never null. */
	public static String checkLicense(String artifact, String productKey, boolean server, Object mode, boolean quiet, String directory)
	{
		return REFUSED + " (" + artifact + ")";
	}

	public static boolean isLicensed(String logName, Object licenseKey)
	{
		return false;
	}

	public static License getLicense(String id, boolean server)
	{
		return new License();
	}

	public static String describeLicense(String id, boolean server)
	{
		return REFUSED;
	}

	// ---------------------------------------------------------------- libraries

	/** True if the library directory is missing or empty. */
	public static boolean needsInstall(String logName, Object serverSide, Object libraryPath)
	{
		String[] files = libraryPath == null ? null : new File(libraryPath.toString()).list();
		return files == null || files.length == 0;
	}

	/** Libraries can be installed where they can be fetched from a server. */
	public static boolean isInstallAllowed(Object context, Object serverPath, Object clientInfo)
	{
		return serverPath != null && serverPath.toString().length() > 0;
	}

	/** Null if the library is present ("nojar": none is needed), else the message naming it. */
	public static String verifyLibrary(Object libraryPath, String libName, Object serverPath, Object clientPath,
		Object sessionId, boolean silent, Object context, String message)
	{
		if ("nojar".equals(libName)) {
			return null;
		}
		File lib = new File(libraryPath == null ? null : libraryPath.toString(), libName);
		return lib.isFile() ? null : message + ": " + lib.getPath();
	}

	/**
	 * Loads a library's version class through the loader; null if it is there and paired with
	 * this viewer version, else the message with the reason.
	 */
	public static String loadLibrary(String artifact, Object loader, Object serverSide, Object buildId, Object baseUrl,
		boolean install, String logName, String message)
	{
		int[] v = readVersion(artifact, loader instanceof ClassLoader ? (ClassLoader) loader : null);
		if (v == null) {
			return message + ": " + artifact + " not found";
		}
		int[] own = readVersion(CLIENT_VERSION_CLASS, null);
		return isPaired(v, own) ? null : message + ": " + artifact + " " + toString(v, true) + " <> " + toString(own, true);
	}
}
