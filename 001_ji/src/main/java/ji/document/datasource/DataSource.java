package ji.document.datasource;

import java.io.UnsupportedEncodingException;
import java.net.URL;

/** Where a document comes from: its URL (or the URLs of its parts), name, page count or content. */
public interface DataSource {

	URL getUrl();

	URL[] getUrls();

	/** The number of pages, 0 when not known. */
	int getPageCount();

	/** Document content given inline, or null. */
	String getContent() throws UnsupportedEncodingException;

	String getName();
}
