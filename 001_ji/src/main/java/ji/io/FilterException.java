package ji.io;

import java.io.IOException;

/**
 * A conversion filter that failed.
 */
public class FilterException extends IOException {

	public FilterException(String message) {
		super(message);
	}
}
