package ji.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a stream into a data source from its current position; closing the stream closes the
 * source.
 */
public class FileOutput extends OutputStream {

	private final DataSource target;

	public FileOutput(DataSource target) {
		this.target = target;
	}

	@Override
	public void write(int b) throws IOException {
		target.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		target.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		target.close();
	}
}
