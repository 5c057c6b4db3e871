package view.util;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import startji.logging.jiLogManager;
import startji.util.StringUtils;

/** Parsing, escaping and small environment helpers shared by the servlets, filters and the burner. */
public class BoolParser {

	private static boolean server;
	private static boolean burnMode;
	private static boolean lenient = true;
	private static final HashMap colors = new HashMap();

	public static boolean isServer() {
		return server;
	}

	public static void setServerEnvironment(boolean on) {
		server = on;
	}

	public static void setBurnMode(boolean on) {
		burnMode = on;
	}

	public static boolean isHeadless() {
		return burnMode || GraphicsEnvironment.isHeadless();
	}

	/** Lenient (the default): unreadable booleans and numbers give the default; otherwise they throw IllegalArgumentException. */
	public static void setLenient(boolean on) {
		lenient = on;
	}

	/** Turns the trace log on or off for the whole JVM. */
	public static void enableLogging(boolean on) {
		jiLogManager.blockTrace = !on;
	}

	/** Whether any trace is on (the log name is the caller's; tracing is JVM-wide). */
	public static boolean isTraceEnabled(String logName) {
		return jiLogManager.isTrace();
	}

	/** The settings (feature flags) of a context id, or null when it has none. */
	public static Object getContext(String id) {
		return FlagUtils.get(id);
	}

	/** The mode licences are checked in: "server" in the server environment, else "client". */
	public static String getLicenseMode() {
		return server ? "server" : "client";
	}

	/** "true", "yes", "on" and "1" are true, "false", "no", "off" and "0" false (any case); anything else gives the default. */
	public static boolean parseBoolean(String s, boolean def) {
		if (s == null)
			return def;
		s = s.trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off") || s.equals("0"))
			return false;
		if (!lenient)
			throw new IllegalArgumentException("Not a boolean: " + s);
		return def;
	}

	public static boolean parseBoolean(String s) {
		return parseBoolean(s, false);
	}

	public static int parseInt(String s, int def) {
		if (!lenient && s != null)
			return Integer.parseInt(s.trim());
		return StringUtils.parseInt(s, def);
	}

	public static int parseIntOr(String s, int def) {
		return parseInt(s, def);
	}

	public static int parseInt(Object o, int def, String logName) {
		return toInt(o, def, logName);
	}

	public static int parseIntOrDefault(Object o, int def) {
		return toInt(o, def, null);
	}

	public static boolean isNumber(Object o, String context) {
		return o instanceof Number || (o != null && toInt(o, -1, context) == toInt(o, 0, context));
	}

	public static int toInt(Object o, int def, String context) {
		return o instanceof Number ? ((Number) o).intValue() : parseInt(o == null ? null : o.toString(), def);
	}

	/** A page list such as "1,3" or "2-5" (rather than one page number). */
	public static boolean isPageList(Object pages, String context) {
		String s = pages == null ? "" : pages.toString();
		return s.indexOf(',') != -1 || s.indexOf('-') > 0;
	}

	/** The first page named by a page number or page list ("3", "3-5", "3,7"), or the default. */
	public static int parsePageNumber(Object pages, int def, String context) {
		if (pages instanceof Number)
			return ((Number) pages).intValue();
		StringTokenizer st = new StringTokenizer(pages == null ? "" : pages.toString(), ",-");
		return st.hasMoreTokens() ? parseInt(st.nextToken(), def) : def;
	}

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isNullOrEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return !StringUtils.isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean hasValue(String s) {
		return !StringUtils.isBlank(s);
	}

	public static String replace(String text, String from, String to) {
		return StringUtils.replace(text, from, to);
	}

	/** Trimmed and lower-cased, for comparing names; null stays null. */
	public static String normalize(String s) {
		return s == null ? null : s.trim().toLowerCase(Locale.ENGLISH);
	}

	/** URL-encodes a message so that it fits in one colon-separated feedback line. */
	public static String escape(String s) {
		return s == null ? "" : URLEncoder.encode(s);
	}

	public static String unescape(String s) {
		return jibs.StringUnescaper.unescape(s);
	}

	/** Escapes &amp;, &lt;, &gt; and both quotes for HTML/XML text and attribute values. */
	public static String htmlEncode(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escapeXml(String s) {
		return htmlEncode(s);
	}

	/** Breaks text into lines of at most <code>width</code> characters at spaces (a longer word stays whole). */
	public static String wrap(String text, int width) {
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int col = 0;
		for (StringTokenizer st = new StringTokenizer(text, " \n", true); st.hasMoreTokens();) {
			String t = st.nextToken();
			if (t.equals("\n")) {
				sb.append(t);
				col = 0;
			} else if (!t.equals(" ")) {
				if (col > 0 && col + 1 + t.length() > width) {
					sb.append('\n');
					col = 0;
				} else if (col > 0) {
					sb.append(' ');
					col++;
				}
				sb.append(t);
				col += t.length();
			}
		}
		return sb.toString();
	}

	public static boolean isUrl(String s) {
		int i = s == null ? -1 : s.indexOf(':');
		return i > 1 && s.substring(0, i).matches("[A-Za-z][A-Za-z0-9+.-]*");
	}

	public static boolean isValidUrl(String s) {
		try {
			new URL(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean hasPageSuffix(String url, String context) {
		return url != null && url.indexOf('#') != -1;
	}

	public static URLConnection openConnection(URL url, boolean useCaches, String logId) throws IOException {
		URLConnection uc = url.openConnection();
		uc.setUseCaches(useCaches);
		return uc;
	}

	/** "en_GB", "en-GB" or "en" as a Locale; null or empty gives null. */
	public static Locale getLocale(String name) {
		if (isBlank(name))
			return null;
		String[] p = name.trim().split("[_-]");
		return p.length == 1 ? new Locale(p[0]) : p.length == 2 ? new Locale(p[0], p[1]) : new Locale(p[0], p[1], p[2]);
	}

	public static Locale toLocale(String name) {
		return getLocale(name);
	}

	/** Every locale the runtime knows. */
	public static Locale[] getLocales(String name, boolean sorted) {
		return Locale.getAvailableLocales();
	}

	/** Decodes text in the given encoding (the default when null) into its lines. */
	public static String[] parseLines(byte[] data, String offset, String encoding, String separator, String locale,
			boolean keepEmpty) throws IOException {
		InputStream in = new ByteArrayInputStream(data);
		BufferedReader r = new BufferedReader(encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding));
		ArrayList lines = new ArrayList();
		for (String l; (l = r.readLine()) != null;)
			if (keepEmpty || l.length() > 0)
				lines.add(l);
		return (String[]) lines.toArray(new String[lines.size()]);
	}

	/** "#rrggbb", "rrggbb", "r,g,b" or a java.awt.Color name such as "red"; anything else gives null. */
	public static Color parse(String name) {
		if (isBlank(name))
			return null;
		String s = name.trim();
		synchronized (colors) {
			Color c = (Color) colors.get(s);
			if (c == null) {
				try {
					if (s.indexOf(',') != -1) {
						String[] p = s.split(",");
						c = new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
					} else if (s.matches("#?[0-9A-Fa-f]{6}")) {
						c = new Color(Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16));
					} else {
						c = (Color) Color.class.getField(s.toLowerCase(Locale.ENGLISH)).get(null);
					}
				} catch (Exception e) {
					return null;
				}
				colors.put(s, c);
			}
			return c;
		}
	}

	/** Forgets the colors parsed so far. */
	public static void resetAll() {
		synchronized (colors) {
			colors.clear();
		}
	}

	public static String hashHex(String text, String algorithm) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm == null ? "MD5" : algorithm).digest(text.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < d.length; i++)
				sb.append(HexUtils.toHex(d[i]));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public static String getLicenseFileName(String name) {
		return "lic-" + name + ".v1";
	}

	public static Object newInstance(String className) throws Exception {
		return Class.forName(className).newInstance();
	}

	public static Object createInstance(String className, String context) throws Exception {
		return newInstance(className);
	}

	public static void copyFile(String from, String to, String logName) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;)
					out.write(buf, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** A new name, not yet used, for a temporary file with the extension in the directory. */
	public static String createTempFileName(int start, String extension, File dir) {
		for (long n = System.currentTimeMillis() + start;; n++) {
			File f = new File(dir, "tmp" + n + "." + extension);
			if (!f.exists())
				return f.getPath();
		}
	}

	/** 1536 gives "1.5 KB". */
	public static String formatSize(long bytes, String context) {
		if (bytes < 1024)
			return bytes + " bytes";
		String[] units = { "KB", "MB", "GB", "TB" };
		double v = bytes;
		int u = -1;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return (Math.round(v * 10) / 10.0) + " " + units[u];
	}

	public static Date now() {
		return new Date();
	}

	public static String format(Date date, Locale locale) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(date);
	}

	public static String getTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	public static String getTimeString() {
		return jibs.TimeFormatter.currentTimeString();
	}

	/** Config keys (ji.io.ConfigReader): a number key is its own default, a name key is off unless set. */
	public static final int COLOR_DEPTH = 24;
	public static final long MEMORY_LIMIT = 8000000L;
	public static final long MAX_MEMORY = 2000000L;
	public static final String LIMIT_RESOLUTION = "limitResolution";
	public static final String USE_MEMORY_LIMIT = "useMemoryLimit";
	public static final int DEFAULT_RESOLUTION = 96;
	public static final int defaultDpi = DEFAULT_RESOLUTION;
	/** toPixels mode: one byte per pixel, a gray level or palette index. */
	public static final int GRAY_8 = 8;

	/** One pixel value per byte (0-255), read by the writers as palette index or gray level; 1-bit rows give 0/1 per bit. */
	public static short[] toPixels(byte[] data, int mode, int[] palette) {
		short[] r = new short[mode == 1 ? data.length * 8 : data.length];
		for (int i = 0; i < r.length; i++)
			r[i] = (short) (mode == 1 ? (data[i >> 3] >> (7 - (i & 7))) & 1 : data[i] & 0xff);
		return r;
	}

	/** The document model of a context (null if none is live). */
	public static Object getParameters(String context) {
		return ji.document.DocumentModel.forLog(context);
	}

	public static ji.document.DocumentModel getDocumentModel(String context) {
		return ji.document.DocumentModel.forLog(context);
	}

	public static Object loadModel(String context) {
		return getDocumentModel(context);
	}

	/** A server document stays open for the whole request; searches stop on their own cancel flag. */
	public static boolean isDocumentClosed(String context) {
		return false;
	}

	/** Whether the view is refreshed before a tile is cut: a server view is laid out when opened, so no. */
	public static boolean isFlagSet() {
		return false;
	}

	/** Resources (fonts) of a context come from the repository unless the viewer is a local install. */
	public static boolean isRemoteDoc(String context) {
		return !EnvironmentCheck.isLocalInstall();
	}

	/** Where libraries are installed from: the server's resource base path (null until known). */
	public static String getServerPath() {
		return ResourceLocations.getBasePath();
	}

	/** Where libraries are installed to. */
	public static String getClientPath() {
		return EnvironmentCheck.getLibraryBase();
	}

	public static boolean isDownloadCancelled() {
		return ViewerUtil.isAborted();
	}

	/** Libraries are never fetched again on the server. */
	public static boolean isAutoUpdate() {
		return false;
	}
}
