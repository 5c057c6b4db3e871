package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A part whose content went to a receiver (an uploaded file).
 */
public class FilePart extends PartHeader implements PartData {

	PartReceiver receiver;
	long length;

	public FilePart(MultipartData owner) {
		super(owner);
	}

	public InputStream openStream() throws IOException {
		return receiver.getInputStream();
	}

	@Override
	public PartData getData() {
		return this;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return openStream();
	}

	/** The number of bytes received. */
	public long getLength() {
		return length;
	}
}
