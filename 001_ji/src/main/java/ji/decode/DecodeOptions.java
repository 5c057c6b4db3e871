package ji.decode;

import ji.document.DocumentModel;
import ji.filter.FilterConfig2;

/** What a filter hands its decoder: the document, the log name and prefix, and the options. */
public class DecodeOptions implements FilterConfig2 {

	public final boolean preview;
	public final String logName;
	public final DocumentModel document;
	public final boolean trace;
	public final String logPrefix;

	public DecodeOptions(boolean preview, String logName, DocumentModel document, boolean trace, String logPrefix) {
		this.preview = preview;
		this.logName = logName;
		this.document = document;
		this.trace = trace;
		this.logPrefix = logPrefix;
	}
}
