package ji.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream that knows its length (negative when unknown) and its name.
 */
public class SizedInputStream extends FilterInputStream {

	private final long length;
	private final String name;

	public SizedInputStream(InputStream in, long length, String name) {
		super(in);
		this.length = length;
		this.name = name;
	}

	public long getLength() {
		return length;
	}

	public InputStream getDelegate() {
		return in;
	}

	@Override
	public String toString() {
		return name;
	}
}
