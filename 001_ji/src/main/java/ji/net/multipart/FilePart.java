package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A part whose content went to a receiver (an uploaded file).
 */
public class FilePart extends PartHeader {

	PartReceiver receiver;

	public FilePart(MultipartData owner) {
		super(owner);
	}

	public InputStream openStream() throws IOException {
		return receiver.getInputStream();
	}
}
