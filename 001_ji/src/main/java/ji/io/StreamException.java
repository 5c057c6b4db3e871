package ji.io;

import java.io.IOException;

/**
 * A document stream that cannot be read or split.
 */
public class StreamException extends IOException {

	public StreamException(String message) {
		super(message);
	}
}
