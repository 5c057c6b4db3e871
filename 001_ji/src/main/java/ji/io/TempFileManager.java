package ji.io;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Temporary files of one job or source, in the system temp directory.
 */
public class TempFileManager {

	private static final Map<String, TempFileManager> MANAGERS = new HashMap<String, TempFileManager>();

	private final String id;
	private final File directory = new File(System.getProperty("java.io.tmpdir"));

	private TempFileManager(String id) {
		this.id = id;
	}

	public static synchronized TempFileManager getInstance(String id) {
		TempFileManager m = MANAGERS.get(id);
		if (m == null) {
			MANAGERS.put(id, m = new TempFileManager(id));
		}
		return m;
	}

	public static TempFileManager forSource(String sourceName) {
		return getInstance(sourceName);
	}

	public String getTempDirectory() {
		return directory.getPath();
	}

	public File getDebugDirectory() {
		return new File(directory, "debug");
	}

	/** A new, unused file path with the extension; the file is not created. */
	public String createTempFileName(String extension) throws IOException {
		File f = File.createTempFile("ji", "." + extension, directory);
		f.delete();
		return f.getPath();
	}

	/** Creates an empty temporary file with the extension and returns its path. */
	public String createTempFile(String extension, boolean deleteOnExit) throws IOException {
		File f = File.createTempFile("ji", "." + extension, directory);
		if (deleteOnExit) {
			f.deleteOnExit();
		}
		return f.getPath();
	}

	@Override
	public String toString() {
		return "temporary files of " + id;
	}
}
