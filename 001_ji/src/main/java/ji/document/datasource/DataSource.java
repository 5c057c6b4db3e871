package ji.document.datasource;

import java.io.UnsupportedEncodingException;
import java.net.URL;

import ji.server.response.Response;

/** Where a document comes from: its URL (or the URLs of its parts), name, page count or content. */
public interface DataSource {

	URL getUrl();

	URL[] getUrls();

	/** The number of pages, 0 when not known. */
	int getPageCount();

	/** Document content given inline, or null. */
	String getContent() throws UnsupportedEncodingException;

	String getName();

	/** 1 for a document made of several URLs, else 0. */
	default int getRequestType() {
		return getUrls() != null && getUrls().length > 1 ? 1 : 0;
	}

	/** The parts (their URLs; a part's page is its URL's pageNumber parameter). */
	default Object[] getEntries() {
		return getUrls();
	}

	/** What to fetch: the URL text, or the URLs of the parts. */
	default Object getPayload() {
		URL[] u = getUrls();
		return u == null || u.length == 0 ? null : u.length == 1 ? (Object) u[0].toString() : u;
	}

	/** The inline content, or null. */
	default Object getData() {
		try {
			return getContent();
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** A hex hash of the name, URLs and content that labels the source in caches. */
	default String getHash() {
		StringBuffer sb = new StringBuffer(String.valueOf(getName()));
		for (int i = 0; getUrls() != null && i < getUrls().length; i++) {
			sb.append('\n').append(getUrls()[i]);
		}
		return Integer.toHexString(sb.append('\n').append(getData()).toString().hashCode());
	}

	/** A source writes no response: the request keeps its own writer. */
	default Response getResponseWriter() {
		return null;
	}
}
