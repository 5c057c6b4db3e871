package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the content of one uploaded part as the parser reads it.
 */
public interface PartReceiver {

	void write(byte[] b, int offset, int length) throws IOException;

	/** The whole part has been written. */
	void finish() throws IOException;

	/** Reads the received content back. */
	InputStream getInputStream() throws IOException;
}
