package ji.server.burner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ji.logging.jiLogger;
import ji.server.repository.RepositoryDocument;
import ji.server.util.ServerProperties;
import ji.streamer.client.ExtendedRequestContext;
import view.util.ConfigStore;

public class FileBurntDocHandler extends BurntDocHandler {
	// Any configuration parameters go here
	protected String webPath;
	// Transient variables used for one upload only
	OutputStream outputFile = null;
	
	/** Constructor for the handler that writes the burnt document to a file.
	 * @param request Active client request for the file.
	 * @param document Repository document.
	 * @param configStore Config parameters required to set up the burn.
	 * @param fileLogger Logger used for placing status messages.
	 */
	public FileBurntDocHandler(ExtendedRequestContext request, RepositoryDocument document, ConfigStore configStore, jiLogger fileLogger) throws IOException {
		super(request, document, configStore, fileLogger);
		fileLogger.log("HTTP-File redacted document handler");
	}
	
	/**
	 * Set up this handler ready to receive a document.
	 * @param configStore Config parameters required to set up the burn.
	 */
	@Override
	protected boolean configure(ConfigStore configStore) {
		webPath = ServerProperties.getString(configStore, "finalimagewebpath", null);
		return true;
	}
	@Override
	synchronized protected void removeActive() throws IOException {
		if (outputFile != null) {
			outputFile.close();
		}
	}
	@Override
	protected OutputStream openUploadStream(String filename) throws IOException {
		setLabel(filename);
		File file = new File(webPath, filename);
		if (!isInsideWebPath(file)) {
			throw new IOException("Burnt document filename is outside the final image path: " + filename);
		}
		outputFile = new FileOutputStream(file);
		return outputFile;
	}
	private boolean isInsideWebPath(File file) throws IOException {
		String basePath = new File(webPath, ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
}
