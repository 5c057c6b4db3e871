package ji.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Temporary files of one job or source, in the system temp directory; registered under the name, so
 * that closing its registry deletes the files it handed out.
 */
public class TempFileManager extends ResourceRegistry {

	private final String id;
	private final List<File> files = new ArrayList<File>();
	private final File directory = new File(System.getProperty("java.io.tmpdir"));

	private TempFileManager(String id) {
		this.id = id;
	}

	public static TempFileManager getInstance(String id) {
		synchronized (ResourceRegistry.class) {
			ResourceRegistry r = REGISTRY.get(id);
			if (!(r instanceof TempFileManager)) {
				REGISTRY.put(id, r = new TempFileManager(id));
			}
			return (TempFileManager) r;
		}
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
		File f = newFile(extension);
		f.delete();
		return f.getPath();
	}

	/** As createTempFileName; the file, once made, is deleted at the latest when the VM exits if asked. */
	public String getTempPath(String extension, boolean deleteOnExit) throws IOException {
		String path = createTempFileName(extension);
		if (deleteOnExit) {
			new File(path).deleteOnExit();
		}
		return path;
	}

	private synchronized File newFile(String extension) throws IOException {
		File f = File.createTempFile("ji_", "." + extension, directory);
		files.add(f);
		return f;
	}

	@Override
	public void close() {
		synchronized (ResourceRegistry.class) {
			if (REGISTRY.get(id) == this) {
				REGISTRY.remove(id);
			}
		}
		synchronized (this) {
			for (File f : files) {
				f.delete();
			}
			files.clear();
		}
	}

	/** Creates an empty temporary file with the extension and returns its path. */
	public String createTempFile(String extension, boolean deleteOnExit) throws IOException {
		File f = newFile(extension);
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
