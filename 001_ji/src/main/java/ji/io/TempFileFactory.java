/*
 * Hands out new temporary file paths through the TempFileManager registered under a context name,
 * shared with other users of that name.
 */
package ji.io;

import java.io.IOException;

/**
 * New temporary file paths of a context.
 */
public class TempFileFactory {

	private final TempFileManager files;

	private TempFileFactory(TempFileManager files) {
		this.files = files;
	}

	public static TempFileFactory getInstance(String context) {
		return new TempFileFactory(TempFileManager.getInstance(context));
	}

	public String newTempFilePath() throws IOException {
		// The path ends in ".tmp" and no file is left at it.
		return files.createTempFileName("tmp");
	}
}
