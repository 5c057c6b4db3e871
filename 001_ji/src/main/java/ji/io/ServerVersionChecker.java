package ji.io;

import java.io.IOException;

/**
 * The temporary files of a server, as the PDF decoder asks for them.
 */
public class ServerVersionChecker {

	private final TempFileManager files;

	private ServerVersionChecker(TempFileManager files) {
		this.files = files;
	}

	public static ServerVersionChecker getInstance(String serverId) {
		return new ServerVersionChecker(TempFileManager.getInstance(serverId));
	}

	public String getTempFileName(String extension, boolean deleteOnExit) throws IOException {
		return files.getTempPath(extension, deleteOnExit);
	}
}
