package ji.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a data source from its start as a stream, with a position of its own; closing the stream
 * closes the source.
 */
public class StreamSource2 extends InputStream {

	private final DataSource source;
	private long position;

	public StreamSource2(DataSource source) {
		this.source = source;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		synchronized (source) {
			source.seek(position);
			int n = source.read(b, off, len);
			if (n > 0) {
				position += n;
			}
			return n;
		}
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
