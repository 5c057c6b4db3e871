package view.util;

import java.io.File;

/** Configured paths: ${name} is replaced by the system property (or environment variable) of that name. */
public class PathUtils {

	/** Expands ${name} references and turns both separators into '/' (urlStyle) or the platform's separator. */
	public static String normalize(String path, boolean urlStyle) {
		if (path == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int i = 0, s;
		while ((s = path.indexOf("${", i)) != -1 && path.indexOf('}', s) != -1) {
			int e = path.indexOf('}', s);
			String name = path.substring(s + 2, e);
			String v = System.getProperty(name, System.getenv(name));
			sb.append(path.substring(i, s)).append(v == null ? path.substring(s, e + 1) : v);
			i = e + 1;
		}
		char sep = urlStyle ? '/' : File.separatorChar;
		return sb.append(path.substring(i)).toString().replace('/', sep).replace('\\', sep);
	}
}
