package view.util;

/** An exception carrying a numbered message, told in the terms of a parent (context) id. */
public class ParentedException extends Exception {

	private ErrorMessage details;

	public ParentedException(ErrorMessage details, Throwable cause) {
		super(details == null ? null : details.getLogMessage(), cause);
		this.details = details == null ? new ErrorMessage(null) : details;
	}

	public ErrorMessage getDetails() {
		return details;
	}

	public String getMessageWithParentId(String parentId) {
		return details.getMessageWithParentId(parentId);
	}
}
