package ji.filter.output;

/**
 * Only the default constructor exists, so getMessage always returns null here.
 */
public class jiUnknownImageWriterException extends Exception {

	@Override
	public String getMessage() {
		return super.getMessage();
	}

}
