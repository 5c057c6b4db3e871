package ji.net.multipart;

import ji.logging.jiLogger;

/**
 * Part headers for binary content: they start with Content-Transfer-Encoding binary.
 */
public class DefaultMultipartHeaders extends MultipartHeaders {

	public DefaultMultipartHeaders(jiLogger logger) {
		setHeader("Content-Transfer-Encoding", "binary");
	}
}
