/*
 * Reads the number and log text from the inherited details, which are never null (null gives
 * number 0).
 */
package view.util;

public class MessageException extends ParentedException {

	public MessageException(ErrorMessage details, Throwable cause) {
		super(details, cause);
	}

	public int getMessageConstant() {
		return getDetails().getNumber();
	}

	public String getLogMessage() {
		return getDetails().getLogMessage();
	}
}
