/*
 * Builds a UrlDocumentSource from a datasource element's parameters: "url" first, then "url1",
 * "url2" and on as its parts, with its name, pagesPerUrl and inline content. Any malformed URL
 * makes the result null.
 */
package ji.document.datasource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import ji.logging.jiLogger;
import startji.util.ProgressListener;

/**
 * Builds a data source from the parameters of a datasource element: "url" or "url1", "url2"...
 * (the parts), "name", "pagesPerUrl" and inline "content".
 */
public class DataSourceFactory {

	public static DataSource create(String name, ProgressListener params, jiLogger trace, jiLogger log) {
		Vector urls = new Vector();
		try {
			String single = params.getParameterWithDefault("url", null);
			if (single != null) {
				urls.addElement(new URL(single));
			}
			// The numbered parts are read until the first missing index, so with url1 and url3
			// given only url1 is taken.
			for (int i = 1;; i++) {
				String u = params.getParameterWithDefault("url" + i, null);
				if (u == null) {
					break;
				}
				urls.addElement(new URL(u));
			}
		} catch (MalformedURLException e) {
			if (log != null) {
				log.log("Invalid datasource URL", e);
			}
			return null;
		}
		URL[] a = new URL[urls.size()];
		urls.copyInto(a);
		int pages;
		try {
			// An absent or unreadable pagesPerUrl gives 0, meaning unknown. With "url" plus url1
			// and url2 and pagesPerUrl 3, getPageCount gives 3 × 3 = 9.
			pages = Integer.parseInt(params.getParameterWithDefault("pagesPerUrl", "0"));
		} catch (NumberFormatException e) {
			pages = 0;
		}
		UrlDocumentSource ds = new UrlDocumentSource(params.getParameterWithDefault("name", name), a, pages);
		ds.setContent(params.getParameterWithDefault("content", null));
		if (trace != null) {
			trace.log("datasource " + ds.getName() + ": " + a.length + " URL(s)");
		}
		return ds;
	}
}
