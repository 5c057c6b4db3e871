package ji.filter.output;

/** A page image could not be written in the requested format. */
public class jiImageSaveFailedException extends Exception {

	public jiImageSaveFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
