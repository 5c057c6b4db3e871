package ji.io;

import java.io.IOException;

/**
 * A destination for raw bytes.
 */
public interface StreamSink {

	void writeBytes(byte[] bytes, int length) throws IOException;

	/** Writes and flushes at once. */
	void writeAndFlush(byte[] bytes, int offset, int length) throws IOException;

	/** Writes without flushing. */
	void writeRaw(byte[] bytes, int offset, int length) throws IOException;

	void flushStream() throws IOException;
}
