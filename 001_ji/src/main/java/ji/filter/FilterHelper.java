package ji.filter;

import app.font.FontLoader;
import ji.logging.jiLogger;

/** Font set-up a filter runs before its decoder draws a document that records its fonts. */
public final class FilterHelper {

	private FilterHelper() {
	}

	/**
	 * Makes the document's font directory the context's font path and reports the font files in
	 * it that cannot be read; with a logger the set-up is traced.
	 */
	public static void downloadFonts(ConversionRequest request, String context, jiLogger logger) {
		FontLoader.initialize(request.eventSink, request.document, context, logger != null);
		FontLoader.checkMissingFonts(request.eventSink, request.document, context, logger != null);
	}
}
