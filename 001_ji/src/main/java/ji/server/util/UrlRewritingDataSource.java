/*
 * A DataSource wrapper that passes each call to the wrapped source and sends any returned URL
 * through UrlRewriter.remapToInternal. Page count, content and name pass through unchanged.
 */
package ji.server.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import ji.document.datasource.DataSource;
import startji.logging.jiLogManager;

public class UrlRewritingDataSource implements DataSource {

    private DataSource dataSource;
    private UrlRewriter urlRewriter;
    private String logName;

    /**
     * The wrapped source is required; urlRewriter is stored without a check but is called for
     * every non-null URL.
     */
    public UrlRewritingDataSource (DataSource dataSource, UrlRewriter urlRewriter, String logName) {
        if (dataSource == null) {
            throw new IllegalArgumentException("Invalid argument - dataSource cannot be null");
        }
        this.dataSource = dataSource;
        this.urlRewriter = urlRewriter;
        this.logName = logName;
    }

    public URL getUrl() {
      return rewriteUrl(dataSource.getUrl());
    }

  /**
   * A null array is returned as it is, and a new array holds the rewritten URLs, so the array from
   * the wrapped source is not modified.
   */
  public URL[] getUrls() {
    URL[] urls = dataSource.getUrls();
    if (urls != null) {
      URL[] rewrittenUrls = new URL[urls.length];
      for (int i = 0; i < urls.length; i++) {
        rewrittenUrls[i] = rewriteUrl(urls[i]);
      }
      urls = rewrittenUrls;
    }
    return urls;
  }

    public int getPageCount () {
        return dataSource.getPageCount();
    }

    public String getContent() throws UnsupportedEncodingException {
        return dataSource.getContent();
    }

    public String getName() {
      return dataSource.getName();
    }

  /**
   * Null passes through. If the remapped string is not a valid URL, the exception goes to
   * jiLogManager under logName and the original URL is returned.
   */
  private URL rewriteUrl(URL url) {
    URL rewrittenUrl = url;
    try {
      if (url != null) {
        rewrittenUrl = new URL(urlRewriter.remapToInternal(url.toExternalForm()));
      }
    } catch (MalformedURLException e) {
      jiLogManager.handleException(logName, e);
    }
    return rewrittenUrl;
  }

}
