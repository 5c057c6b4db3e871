package ji.net.multipart;

import ji.logging.jiLogger;

/**
 * The headers of a part that a response writes out.
 */
public class MultipartWriter extends Multipart {

	public MultipartWriter(jiLogger logger) {
	}
}
