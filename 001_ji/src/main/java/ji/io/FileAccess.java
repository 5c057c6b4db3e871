package ji.io;

import java.io.IOException;

/**
 * A temporary file path of its own, and new ones, in the temporary files of a context.
 */
public class FileAccess {

	private final TempFileManager files;
	private final String path;

	private FileAccess(TempFileManager files) throws IOException {
		this.files = files;
		this.path = files.createTempFileName("tmp");
	}

	public static FileAccess create(String context) throws IOException {
		return new FileAccess(TempFileManager.getInstance(context));
	}

	public String getPath() {
		return path;
	}

	public String getTempPath(String extension, boolean deleteOnExit) throws IOException {
		return files.getTempPath(extension, deleteOnExit);
	}
}
