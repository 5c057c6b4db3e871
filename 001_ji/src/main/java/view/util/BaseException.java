package view.util;

/** Base of the server's checked exceptions: a plain text or a numbered message, and a cause. */
public class BaseException extends MessageException {

	public BaseException(String message, Throwable cause) {
		super(new ErrorMessage(message), cause);
	}

	public BaseException(ErrorMessage message, Throwable cause) {
		super(message, cause);
	}

	public ErrorMessage toMessage() {
		return getDetails();
	}
}
