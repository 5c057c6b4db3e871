/*
 * Recognises Word, PowerPoint and Excel inputs by format name, MIME type or stream content, and
 * builds the office decoder for them. identify stores its detection result in fileType, and
 * getDecoderType reads it later. identify must therefore run before the decoder type is asked for.
 */
package filter.office;

import ji.document.DocumentModel;
import ji.filter.FilterConfig2;
import ji.filter.OfficeFilterKind;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.v1event.EventSink;

import startji.logging.jiLogManager;

/** The filter of Word, PowerPoint and Excel documents (97-2003 and 2007 formats). */
public class OfficeDocumentFilter extends OfficeFilter implements OfficeFilterKind {

	/**
	 * Parallel to MIME_TYPES: the format at index i maps to the MIME type at index i, so both
	 * lists must keep the same order.
	 */
	private static final String[] FORMATS = { "docx", "doc", "pptx", "ppt", "xlsx", "xls" };
	private static final String[] MIME_TYPES = { "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/msword", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.ms-excel" };

	/**
	 * Starts at 1, the value identify treats as not an office document, so getDecoderType gives 0
	 * until a detection sets another value.
	 */
	private int fileType = 1;

	@Override
	public String getLogPrefix() {
		return "[Office] ";
	}

	@Override
	public boolean supportsFormat(String format) {
		return indexOf(FORMATS, format) >= 0;
	}

	@Override
	public boolean supportsMimeType(String mimeType) {
		return indexOf(MIME_TYPES, mimeType) >= 0;
	}

	@Override
	public String getMimeType(String format) {
		int i = indexOf(FORMATS, format);
		return i >= 0 ? MIME_TYPES[i] : null;
	}

	/**
	 * Compares ignoring case and the spaces around s, and null gives -1; for example, " XLS "
	 * matches index 5, so getMimeType returns "application/vnd.ms-excel".
	 */
	private static int indexOf(String[] list, String s) {
		for (int i = 0; s != null && i < list.length; i++) {
			if (list[i].equalsIgnoreCase(s.trim())) {
				return i;
			}
		}
		return -1;
	}

	/** 4 for an office document (1 when it is blocked), 0 otherwise. */
	@Override
	public int identify(DataSource data, String fileName, String filePath, DocumentModel document, boolean strict,
			String contextName, String extension, EventSink sink, boolean quick) {
		try {
			fileType = detectStreamType(data, document);
		} catch (Exception e) {
			// A failed detection leaves fileType at its previous value.
			jiLogManager.handleException(logName, e);
			return 0;
		}
		return fileType == 1 ? 0 : isBlocked(document) ? 1 : 4;
	}

	@Override
	protected OfficeDecoder createDecoder(FilterConfig2 options, DocumentModel document) throws Exception {
		return new OfficeDocumentDecoder(logName, document, this, options);
	}

	/** Word documents as DOCX pages, slides as PPTX pages; spreadsheets have no page type. */
	@Override
	protected int getDecoderType() {
		return fileType == 2 || fileType == 3 ? PageBitmap.TYPE_DOCX : fileType == 4 || fileType == 5 ? PageBitmap.TYPE_PPTX : 0;
	}
}
