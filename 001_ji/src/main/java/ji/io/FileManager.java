/*
 * Gives a context's temporary directory by asking the TempFileManager that getInstance looked up
 * for that context.
 */
package ji.io;

/**
 * The temporary directory of a context.
 */
public class FileManager {

	private final TempFileManager files;

	private FileManager(TempFileManager files) {
		this.files = files;
	}

	public static FileManager getInstance(String context) {
		return new FileManager(TempFileManager.getInstance(context));
	}

	public String getTempPath() {
		return files.getTempDirectory();
	}
}
