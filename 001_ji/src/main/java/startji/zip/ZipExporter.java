/*
 * Extracts zip archives into a directory and lists their file entries. Static methods open and
 * close their own ZipFile for each call, while an instance holds one open archive until close. All
 * extract overloads lead to the private extract, which walks the entries in archive order and
 * copies each chosen one to disk with one shared 8 KB buffer. IO failures are logged and reported
 * as a false or null result rather than thrown.
 */
package startji.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import startji.logging.jiLogManager;

/** Extracts zip archives (libraries, engine bundles) into a directory. */
public class ZipExporter {

	private ZipFile zip;

	public ZipExporter(String zipFile) throws IOException {
		zip = new ZipFile(zipFile);
	}

	/**
	 * Errors on closing are swallowed, and the field is cleared, so calling close twice does
	 * nothing.
	 */
	public void close() {
		try {
			if (zip != null)
				zip.close();
		} catch (IOException e) {
		}
		zip = null;
	}

	/** Names of the file entries of the archive, or null when it cannot be read. */
	public static String[] listEntries(String zipFile) {
		try {
			ZipFile zf = new ZipFile(zipFile);
			try {
				ArrayList names = new ArrayList();
				// Directory entries are left out, so an archive holding only folders gives an
				// empty array, not null.
				for (Enumeration e = zf.entries(); e.hasMoreElements();) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					if (!entry.isDirectory())
						names.add(entry.getName());
				}
				return (String[]) names.toArray(new String[names.size()]);
			} finally {
				zf.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean extract(String zipFile, String destDir, String[] names, boolean overwrite, Object progress,
			String logName, boolean flatten, boolean keepTimes, Object extra, boolean createDir, boolean deleteZip) {
		// Reorders the arguments for the full form and passes createDir through; verbose and font
		// registration are off and there are no callbacks.
		return extract(zipFile, destDir, names, overwrite, logName, flatten, keepTimes, progress, deleteZip, false,
				false, null, null, extra, createDir);
	}

	public static boolean extract(String zipFile, String destDir, String[] names, boolean overwrite, String logName,
			boolean flatten, boolean keepTimes, Object progress, boolean deleteZip, boolean verbose, boolean registerFonts,
			Object fontTarget, ZipCallbacks callbacks, Object extra) {
		// This form always creates the destination directory.
		return extract(zipFile, destDir, names, overwrite, logName, flatten, keepTimes, progress, deleteZip, verbose,
				registerFonts, fontTarget, callbacks, extra, true);
	}

	/**
	 * Writes the entries (all, or only those in <code>names</code>) below <code>destDir</code>. An existing file is
	 * kept unless <code>overwrite</code>, and a file the callbacks report in use is never replaced.
	 */
	private static boolean extract(String zipFile, String destDir, String[] names, boolean overwrite, String logName,
			boolean flatten, boolean keepTimes, Object progress, boolean deleteZip, boolean verbose, boolean registerFonts,
			Object fontTarget, ZipCallbacks callbacks, Object extra, boolean createDir) {
		File dest = new File(destDir);
		if (createDir)
			dest.mkdirs();
		try {
			ZipFile zf = new ZipFile(zipFile);
			try {
				byte[] buf = new byte[8192];
				for (Enumeration e = zf.entries(); e.hasMoreElements();) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					// Names must match entry names exactly, including their folder part.
					if (names != null && !Arrays.asList(names).contains(entry.getName()))
						continue;
					// Flattening keeps only the last name segment, so "lib/x/a.jar" becomes
					// "a.jar" and same-named entries from different folders land on one file.
					String name = flatten ? new File(entry.getName()).getName() : entry.getName();
					File out = new File(dest, name);
					// An entry whose canonical path does not lie strictly below destDir, such as
					// "../a.txt", is skipped.
					if (!out.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator))
						continue;
					if (entry.isDirectory()) {
						if (!flatten)
							out.mkdirs();
						continue;
					}
					if (out.exists() && (!overwrite || (callbacks != null && callbacks.isFileInUse(out.getPath()))))
						continue;
					out.getParentFile().mkdirs();
					if (verbose)
						jiLogManager.logText(logName, "Extracting " + out);
					InputStream in = zf.getInputStream(entry);
					OutputStream os = new FileOutputStream(out);
					try {
						for (int n; (n = in.read(buf)) != -1;)
							os.write(buf, 0, n);
					} finally {
						os.close();
						in.close();
					}
					// An entry time of -1 means unknown, so the file's own modification time is
					// left as is.
					if (keepTimes && entry.getTime() != -1)
						out.setLastModified(entry.getTime());
				}
			} finally {
				zf.close();
			}
			// The archive is deleted only after every entry was handled and the ZipFile was
			// closed.
			if (deleteZip)
				new File(zipFile).delete();
			return true;
		} catch (IOException e) {
			// Files already written before the failure stay on disk.
			jiLogManager.handleException(logName, e);
			return false;
		}
	}
}
