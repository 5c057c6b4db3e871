package ji.sec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks the native library file to load and hands its absolute path to the callback. With a
 * temporary file name the library is first copied there, so the installed file stays free
 * (e.g. for a later update) while the copy is loaded.
 */
public class SecureLoader
{
	public static void load(String libPath, String logName, String tempFileName, LibraryLoadCallback callback)
	{
		File lib = new File(libPath).getAbsoluteFile();
		if (!lib.isFile() && view.util.ContextUtil.isJavaBinding()) {
			return; // the binding is Java code: no native library to load
		}
		if (tempFileName != null && tempFileName.length() > 0) {
			File copy = new File(tempFileName).getAbsoluteFile();
			try {
				copy(lib, copy);
				lib = copy;
			} catch (IOException e) {
				throw new UnsatisfiedLinkError("Cannot copy " + lib + " to " + copy + ": " + e.getMessage());
			}
		}
		callback.loadLibrary(lib.getPath());
	}

	private static void copy(File from, File to) throws IOException
	{
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
