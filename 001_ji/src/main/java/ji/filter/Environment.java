package ji.filter;

import ji.image.PageBitmap;
import ji.logging.jiLogger;

/** The decoders' start of a page header. */
public final class Environment {

	private Environment() {
	}

	/**
	 * The request's header, or a new one (then kept in the request), carrying the requested page
	 * and the document's file name.
	 */
	public static PageBitmap createHeader(ConversionRequest request, String context, jiLogger logger) {
		PageBitmap header = request.header != null ? request.header : new PageBitmap();
		header.pageNumber = request.pageNumber;
		if (header.fileName == null) {
			header.fileName = request.filePath != null ? request.filePath : request.fileName;
		}
		if (request.header == null) {
			request.header = request.bitmap = header;
		}
		return header;
	}
}
