/*
 * Adds nothing to MessageException; the distinct type is its only difference.
 */
package view.util;

public class ParentMessageException extends MessageException {

	public ParentMessageException(ErrorMessage details, Throwable cause) {
		super(details, cause);
	}
}
