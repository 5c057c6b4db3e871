package ji.filter.pdf;

import ji.document.DocumentModel;
import ji.filter.ConversionRequest;
import ji.filter.search.SearchCallbacks;
import ji.filter.search.SearchRequest;
import ji.image.PageBitmap;

/**
 * A PDF rendering decoder as the registry loads it: decodeImage reads a page's header (size,
 * resolution, depth), fillDib draws the page into the request's writer. source is the log and
 * settings context.
 */
public interface PdfDecoderSpi {

	/** The log and settings context and the document's parameters, before the first page. */
	void setSource(String source, DocumentModel docParameters);

	PageBitmap decodeImage(ConversionRequest request, String source, double resolution) throws Exception;

	void fillDib(ConversionRequest request, String source) throws Exception;

	/** Reports the matches of request, page by page, to recorder (may be null). */
	void searchDocument(SearchRequest request, SearchCallbacks recorder, PageBitmap header, String source, int callingThreadNo)
			throws Exception;

	void closeDocument();

	void dispose();
}
