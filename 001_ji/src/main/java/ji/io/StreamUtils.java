package ji.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.GZIPInputStream;

import ji.logging.jiLogger;

/**
 * Stream copying and closing.
 */
public class StreamUtils {

	/** Copies the whole input; returns the number of bytes copied. */
	public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		return copy(in, out, bufferSize, false, null);
	}

	public static long copy(InputStream in, OutputStream out, int bufferSize, boolean flushEach) throws IOException {
		return copy(in, out, bufferSize, flushEach, null);
	}

	/** As copy, flushing after each block when flushEach is set; the logger gets the total. */
	public static long copy(InputStream in, OutputStream out, int bufferSize, boolean flushEach, jiLogger logger)
			throws IOException {
		byte[] buf = new byte[bufferSize > 0 ? bufferSize : 2048];
		long total = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
			if (flushEach) {
				out.flush();
			}
		}
		if (logger != null) {
			logger.log("Copied " + total + " bytes");
		}
		return total;
	}

	public static void copy(Reader in, Writer out, int bufferSize) throws IOException {
		char[] buf = new char[bufferSize > 0 ? bufferSize : 1024];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		out.flush();
	}

	public static void copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
		copy(in, out, bufferSize, false, null);
	}

	public static void copyStream(InputStream in, OutputStream out, int bufferSize, boolean flushEach)
			throws IOException {
		copy(in, out, bufferSize, flushEach, null);
	}

	/** Copies a file; the id only names the job. */
	public static void copyFile(File from, File to, String id) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				copy(in, out, 8192);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** The gunzipped content of a gzip stream; the name only names the source. */
	public static InputStream decompress(InputStream in, String name) throws IOException {
		return new GZIPInputStream(in);
	}

	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// closing only
			}
		}
	}

	public static void close(Closeable c) {
		closeQuietly(c);
	}
}
