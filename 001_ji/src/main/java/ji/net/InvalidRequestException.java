package ji.net;

/**
 * A request whose parameters are not valid.
 */
public class InvalidRequestException extends RequestException {

	public InvalidRequestException(String message) {
		super(message);
	}
}
