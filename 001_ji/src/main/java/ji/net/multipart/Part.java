package ji.net.multipart;

import java.io.File;

/**
 * A document part received into a file.
 */
public class Part {

	public final PartHeaders headers;
	public final File file;
	public long length;

	public Part(PartHeaders headers, File file) {
		this.headers = headers;
		this.file = file;
	}
}
