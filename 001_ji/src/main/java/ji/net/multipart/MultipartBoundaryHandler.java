package ji.net.multipart;

import ji.logging.jiLogger;

/**
 * Base of the upload handlers of one module.
 */
public abstract class MultipartBoundaryHandler implements UploadHandler {

	protected final jiLogger logger;
	protected final String moduleName;

	public MultipartBoundaryHandler(jiLogger logger, String moduleName) {
		this.logger = logger;
		this.moduleName = moduleName;
	}
}
