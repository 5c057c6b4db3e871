package ji.net.multipart;

import java.io.File;

/**
 * Multipart data whose bodies are spooled into files in a directory.
 */
public class FileMultipartData extends MultipartData {

	final File directory;

	public FileMultipartData(File directory, String logId) {
		this.directory = directory;
	}
}
