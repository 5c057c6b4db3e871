package ji.filter.output;

/**
 * No image writer exists for the requested format; the message names the format.
 */
public class jiUnknownImageWriterException extends Exception {

	public jiUnknownImageWriterException() {
	}

	public jiUnknownImageWriterException(String message) {
		super(message);
	}

	@Override
	public String getMessage() {
		return super.getMessage();
	}

}
