package filter.office;

import ji.document.DocumentModel;

/** The document an office decoder loads pages of, under its log name. */
public class DocumentSession {

	final String logName;
	final DocumentModel document;

	public DocumentSession(String logName, DocumentModel document) {
		this.logName = logName;
		this.document = document;
	}
}
