package ji.document.datasource;

import java.net.URL;

/**
 * A document at one URL or made of parts at several URLs. pagesPerUrl is the number of pages
 * each URL holds, 0 when not known.
 */
public class UrlDocumentSource implements DataSource {

	private final String name;
	private final URL[] urls;
	private final int pagesPerUrl;
	private String content;

	public UrlDocumentSource(String name, URL url, int pagesPerUrl) {
		this(name, new URL[] { url }, pagesPerUrl);
	}

	public UrlDocumentSource(String name, URL[] urls, int pagesPerUrl) {
		this.name = name;
		this.urls = urls;
		this.pagesPerUrl = pagesPerUrl;
	}

	/** Sets content given inline. */
	public void setContent(String content) {
		this.content = content;
	}

	public URL getUrl() {
		return urls.length > 0 ? urls[0] : null;
	}

	public URL[] getUrls() {
		return urls;
	}

	public int getPageCount() {
		return pagesPerUrl * urls.length;
	}

	public String getContent() {
		return content;
	}

	public String getName() {
		if (name != null || getUrl() == null) {
			return name;
		}
		String path = getUrl().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
