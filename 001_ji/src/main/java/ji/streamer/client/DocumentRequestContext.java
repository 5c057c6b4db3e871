package ji.streamer.client;

import java.util.Iterator;

/**
 * A request for a document, its pages, resources or a search (request types 100-111).
 */
public interface DocumentRequestContext extends RequestContext
{
	int getPageNumber();

	/** Sets the page number (used to clamp it to the page count). */
	void setPageNumber(int page);

	int getMaxRows();

	/** Thumbnail size. */
	int getThumbnailSize();

	double getRelevance();

	/** The search id (lid). */
	int getSearchId();

	String getAcceptHeader();

	String getResultFormat();

	int getLimit();

	boolean isCached();

	int getFlags();

	boolean isExpanded();

	boolean supportsFormat(int page);

	Iterator iteratePages();
}
