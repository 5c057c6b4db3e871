package ji.filter.pdf;

import ji.annotate.Annotation;
import ji.document.DocumentModel;
import ji.image.PageBitmap;
import ji.v1event.ProgressListener;

/** Writes annotations and redactions into PDF files. */
public interface PdfBurner {

	/** Readies the burner for the document's burns; conversationId is the log and settings context. */
	boolean init(DocumentModel dm, String conversationId, String logMessagePrepend) throws Exception;

	/** Burns the annotations into a copy of the input PDF written to the output file; false on failure (see getErrorMessage). */
	boolean burn(String inputPdfFile, String outputPdfFile, Annotation annotations, PageBitmap jiBurn, ProgressListener progressListener,
			String progressText, int progressStart, int progressEnd) throws Exception;

	/** Why the last burn failed, null if it did not. */
	String getErrorMessage();
}
