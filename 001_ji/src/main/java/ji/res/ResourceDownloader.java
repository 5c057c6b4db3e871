package ji.res;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches resources (library and font bundles) into the local repository. The source is a URL
 * or file path given by the caller, normally the server jar's own resources.
 */
public class ResourceDownloader
{
	public static String getDownloadDir(String context)
	{
		File dir = new File(ResourceLocator.getBaseDir(context), "download");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** True if the repository directory carries the viewer version. */
	public static boolean isVersionedRepository(String context)
	{
		return LicenseChecker.getVersion(context, true) != null;
	}

	/** The path of the cached download (under its cache name, else its own name), or null. */
	public static String findCached(String name, String cacheName, String context)
	{
		String dir = getDownloadDir(context);
		String[] names = { cacheName, name };
		for (int i = 0; i < names.length; i++) {
			File f = names[i] == null ? null : new File(dir, names[i]);
			if (f != null && f.isFile() && f.length() > 0) {
				return f.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Copies the resource <code>name</code> from <code>source</code> (its URL or file path, or
	 * the base URL or directory it sits in) to <code>target</code>.
	 */
	public static void download(int type, String name, String source, Object eventSink, Object owner, String context,
		String target, String message, Object extra, boolean flag) throws IOException
	{
		URL url = source.indexOf(":/") > 1 ? new URL(source) : new File(source).toURI().toURL();
		if (!url.getPath().endsWith("/" + name)) {
			String base = url.toExternalForm();
			url = new URL(base.endsWith("/") ? base + name : base + "/" + name);
		}
		File out = new File(target);
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		File part = new File(target + ".part");
		InputStream in = null;
		OutputStream os = null;
		try {
			in = url.openStream();
			os = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				os.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw new IOException((message != null ? message + " " : "") + "Cannot fetch " + url + ": " + e.getMessage());
		} finally {
			if (in != null) {
				in.close();
			}
			if (os != null) {
				os.close();
			}
		}
		out.delete();
		if (!part.renameTo(out)) {
			part.delete();
			throw new IOException("Cannot write " + target);
		}
	}
}
