package ji.net;

/**
 * A request that cannot be served. The error code flag tells whether the message is an error code
 * to be sent back rather than plain text.
 */
public class RequestException extends Exception {

	private final boolean errorCode;

	public RequestException(String message) {
		this(message, false);
	}

	public RequestException(String message, boolean errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public boolean getErrorCode() {
		return errorCode;
	}
}
