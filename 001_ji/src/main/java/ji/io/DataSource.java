package ji.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ji.secure.EncryptionFilterInputStream;

/**
 * A file opened for random access within a context (the log or source name that owns it): a local
 * path, or a URL whose content is first copied into a temporary file. The static helpers act on
 * named files of a context; a relative name resolves against the working directory registered for
 * the context ({@link WorkingFiles}), else against the current directory, and '/' or '\' separate
 * its parts on every platform.
 */
public class DataSource {

	private final String name;
	private final File file;
	private final boolean cached;
	private File download;
	private RandomAccessFile raf;
	private boolean keepOpen;

	public DataSource(String name, boolean write, boolean append, int bufferSize, String context) throws IOException {
		this(name, write, append, bufferSize, false, false, context, false, false, false);
	}

	public DataSource(String name, boolean write, boolean append, int bufferSize, boolean flag5, String context) throws IOException {
		this(name, write, append, bufferSize, flag5, false, context, false, false, false);
	}

	/**
	 * Opens the file, read-write (created when missing) when write is set, at its end when append is
	 * set. cached marks a file of the document cache, kept in the v1enc form its cache writes
	 * (ji.secure.EncryptionFilterOutputStream): opened for reading, it is read decoded (a file not in
	 * that form is read as it is). The buffer size and the other flags (false at every caller) select
	 * nothing here.
	 */
	public DataSource(String name, boolean write, boolean append, int bufferSize, boolean flag5, boolean flag6,
			String context, boolean flag8, boolean cached, boolean flag10) throws IOException {
		this.name = name;
		this.cached = cached;
		if (isUrl(name)) {
			download = File.createTempFile("jis", ".src");
			try {
				InputStream in = new URL(name).openStream();
				try {
					Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				download.delete();
				throw e;
			}
			file = download;
			write = false;
		} else {
			file = cached && !write ? decoded(new File(resolvePath(name, context))) : new File(resolvePath(name, context));
		}
		raf = new RandomAccessFile(file, write ? "rw" : "r");
		if (append) {
			raf.seek(raf.length());
		}
	}

	private File decoded(File encoded) throws IOException {
		if (!encoded.isFile())
			return encoded;
		download = File.createTempFile("jis", ".src");
		try (InputStream in = new EncryptionFilterInputStream(new FileInputStream(encoded))) {
			Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return download;
		} catch (IOException notEncoded) {
			download.delete();
			download = null;
			return encoded;
		}
	}

	private static boolean isUrl(String name) {
		int colon = name.indexOf("://");
		return colon > 1 && !name.regionMatches(true, 0, "file", 0, colon);
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return file.getPath();
	}

	public String getFileName() {
		return file.getPath();
	}

	public boolean isCached() {
		return cached;
	}

	/** The length including everything written so far. */
	public long cachedLength() throws IOException {
		return raf.length();
	}

	public long length() throws IOException {
		return raf.length();
	}

	public long getSize() throws IOException {
		return raf != null ? raf.length() : file.length();
	}

	public long getFilePointer() throws IOException {
		return raf.getFilePointer();
	}

	public void seek(long pos) throws IOException {
		raf.seek(pos);
	}

	public void setLength(long length) throws IOException {
		raf.setLength(length);
	}

	public int read() throws IOException {
		return raf.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}

	public void write(int b) throws IOException {
		raf.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		raf.write(b, off, len);
	}

	/** Writes go straight to the file; this only forces them to the device. */
	public void flush() throws IOException {
		raf.getFD().sync();
	}

	/** While kept open, close leaves the file open; cleanup closes it. */
	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	public void close() throws IOException {
		if (!keepOpen && raf != null) {
			raf.close();
			raf = null;
		}
	}

	public void cleanup() throws IOException {
		keepOpen = false;
		dispose();
	}

	/** Closes the file and deletes the local copy of a URL source. */
	public void dispose() throws IOException {
		close();
		if (download != null && raf == null) {
			download.delete();
			download = null;
		}
	}

	/** The native, absolute and normalized path; either separator may be used in the name. */
	public static String resolvePath(Object path, String context) {
		File f = new File(toNativePath(path));
		if (!f.isAbsolute()) {
			WorkingFiles area = context == null ? null : WorkingFiles.get(context);
			f = new File(area != null ? area.getPath() : System.getProperty("user.dir"), f.getPath());
		}
		return f.toPath().normalize().toString();
	}

	public static String toNativePath(Object path) {
		return path.toString().replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	public static boolean exists(Object name, String context) {
		return new File(resolvePath(name, context)).exists();
	}

	public static boolean fileExists(String name, String context) {
		return new File(resolvePath(name, context)).isFile();
	}

	/** The length of the file, 0 when there is none. */
	public static long length(Object name, String context) {
		return new File(resolvePath(name, context)).length();
	}

	public static void delete(Object name, String context) {
		new File(resolvePath(name, context)).delete();
	}

	/** Copies a file over any file at the destination. */
	public static void copy(String from, String to, Object owner, String context) throws IOException {
		Files.copy(new File(resolvePath(from, context)).toPath(), new File(resolvePath(to, context)).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** Makes link a symbolic link to target; where the file system has none or refuses one, link becomes a copy. */
	public static void createLink(String target, String link, Object owner, String context) throws IOException {
		File l = new File(resolvePath(link, context));
		try {
			Files.createSymbolicLink(l.toPath(), new File(resolvePath(target, context)).toPath());
		} catch (UnsupportedOperationException | FileSystemException e) {
			copy(target, link, owner, context);
		}
	}

	/** An id of the file's current content: its path, length and time of last change. */
	public static String toId(Object name, String context) {
		File f = new File(resolvePath(name, context));
		return f.getPath() + ":" + f.length() + ":" + f.lastModified();
	}

	public static String getFileId(Object name, Object context) {
		return toId(name, context == null ? null : context.toString());
	}
}
