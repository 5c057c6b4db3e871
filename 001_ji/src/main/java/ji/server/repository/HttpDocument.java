/*
 * Presents a document fetched over an HttpURLConnection supplied by its HttpRepository connector.
 * Construction reads the response headers into filename, length, type and last-modified fields,
 * and writeTo reads them again after streaming. A document built from a URL array treats each
 * further entry as a part. getVersion reports the count, getPart opens a fresh connection per
 * part, and when parts differ from the first URL the last-modified date is the latest across them.
 * close drops the stream, connection and connector, after which streaming fails.
 */
package ji.server.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import ji.http.HttpDates;
import ji.http.HttpHeaders;
import ji.io.StreamUtils;
import ji.streamer.client.RequestContext;
import app.streamer.servlet.ServletConnection;
import view.util.PathUtil;

public class HttpDocument implements RepositoryDocument {

	protected InputStream stream;
	protected HttpURLConnection connection;
	protected long contentLength;
	protected String contentType;
	protected HttpRepository connector;
	protected Date lastModified;
	protected boolean cached;
	protected String fileName;
	protected String defaultFileName;
	protected URL url;
	protected String docId;
	/**
	 * Part URLs for a multi-part document; null when built from a single URL.
	 */
	protected URL[]urls;
	protected RequestContext context;
	
	/**
	 * Exactly one of url and urls is set, depending on the public constructor used. Reading
	 * headers here may open further connections and throws IOException if one fails.
	 */
	private HttpDocument(HttpURLConnection connection, String docId, RequestContext context, URL url, URL[] urls, HttpRepository connector, boolean cached, String defaultFileName) throws IOException {
		this.stream = null;
		this.docId = docId;
		this.defaultFileName = defaultFileName;
		this.connection = connection;
		this.connector = connector;
		this.context = context;
		this.url = url;
		this.urls = urls;
		this.fileName = null;
		this.cached = cached;
		readHeaders();
	}
	
	public HttpDocument(HttpURLConnection connection, String docId, RequestContext context, URL url, HttpRepository connector, boolean cached, String defaultFileName) throws IOException {
		this(connection, docId, context, url, null, connector, cached, defaultFileName);
	}

	public HttpDocument(HttpURLConnection connection, String docId, RequestContext context, URL[] urls, HttpRepository connector, boolean cached, String defaultFileName) throws IOException {
		this(connection, docId, context, null, urls, connector, cached, defaultFileName);
	}


	public long getContentLength() {
		return contentLength;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * The stream is kept in a field so that close can close it.
	 */
	protected InputStream openStream() throws IOException {
		if (connection != null) {
			this.stream = connection.getInputStream();
			return stream;
		} else {
			throw new IOException("HTTP connection to document resource already closed");
		}
	}

	public long writeTo(OutputStream os) throws IOException {
		long written = 0;
		try {
			// A ServletConnection streams its own content. Its IOException is logged and then
			// rethrown.
			if (connection instanceof ServletConnection) {
				try {
					written = ((ServletConnection) connection).streamContent(os);
				} catch (IOException e) {
					logRequestError(context, "Unable to stream content", e);
					throw e;
				}
			} else {
				written = copyTo(os);
			}
		} finally {
			// Runs even when streaming fails. It changes fields only while fileName is still null
			// or the "document" placeholder.
			readHeaders();
		}
		return written;
	}

	/**
	 * The buffer is the smaller of 100 KB and the Content-Length header. A missing length of -1
	 * keeps the full 100 KB.
	 */
	private long copyTo(OutputStream os) throws IOException {
		long copiedByteCount = 0;
		InputStream is = null;
        try {
            int bufferSize = 100*1024;
			long length = getContentLength();
			if (length > 0L) {
				bufferSize = (int)Math.min((long)bufferSize, length);
            }
			if (bufferSize <= 0) {
				return copiedByteCount;
			}
            is = this.openStream();
            if (is == null) {
            	return copiedByteCount;
            }
            copiedByteCount = StreamUtils.copy(is, os,bufferSize);
        } finally {
        	if (is != null) {
        		is.close();
        	}
        }
        return copiedByteCount;
	}
	
	private void readHeaders() throws IOException {
		if (connection != null) {
			// Once a real filename has been found, later calls leave every field unchanged.
			if (fileName == null || "document".equals(fileName)) {
				HttpHeaders headers = new HttpDates(connection);
				String contentDisposition = connection.getHeaderField("Content-Disposition");
				connector.logRequest(context, "Repository Content-Disposition:  " + contentDisposition);
				if (contentDisposition != null) {
					// The filename parameter wins, then defaultFileName, then "document". The
					// result is normalized against getBasePath, which is empty here but
					// overridable.
					fileName = headers.getHeaderParam("Content-Disposition", "filename");
				}
				if (fileName == null) {
					if (defaultFileName != null) {
						fileName = defaultFileName;
					} else {
						fileName = "document";
					}
				}
				fileName = PathUtil.normalize(fileName, false, getBasePath());
				contentLength = connection.getContentLength();
				contentType = connection.getContentType();
				connector.logRequest(context, "From document repository: content length=" + contentLength + "; content type=" + contentType + "; filename=" + fileName);
				resolveLastModified();
			}
		}
	}
	
	/**
	 * Skipped for cached documents, which leaves lastModified null. The connector must be a
	 * ConfigurableRepository. Each extra part gets its own connection, disconnected in the finally
	 * block. Part dates t1, t3, t2 yield t3. Any IOException closes this document before it is
	 * rethrown.
	 */
	private void resolveLastModified() throws IOException {
		if (cached == false) {
			try {
				Date lastModified = HttpRepository.lastModifiedOf(this.connection, ((ConfigurableRepository) connector).logger);
				if (isAvailable()) {
					for (int i = 1; i < this.urls.length; i++) {
						HttpURLConnection conn = null;
						try {
							conn = connector.openConnection(context, this.urls[i], true);
							if (conn != null) {
								Date partDate = HttpRepository.lastModifiedOf(conn, ((ConfigurableRepository) connector).logger);
								if (partDate.after(lastModified)) {
									lastModified = partDate;
								}
							}
						} finally {
							if (conn != null) {
								conn.disconnect();
								conn = null;
							}
						}
					}
				}
				this.lastModified = lastModified;
			} catch (IOException e) {
				close();
				throw e;
			}
		}
	}
	
	public String getContentType() {
		return contentType;
	}

	public String getEtag() {
		return docId;
	}

	/**
	 * Returns the default name given to the constructor, not the name resolved from headers, which
	 * getTitle returns.
	 */
	public String getFileName() {
		return this.defaultFileName;
	}
	
	public String getBasePath() {
		return "";
	}

	public Date getLastModified() {
		return lastModified;
	}
	
	public String getTitle() {
		return fileName;
	}

	/**
	 * True only with at least two URLs where a later entry differs from the first: {a, a} gives
	 * false, {a, b} gives true.
	 */
	public boolean isAvailable() {
		boolean available = false;
		if (urls != null && urls.length > 1) {
			for (int i = 1; i < urls.length; i++) {
				if (!urls[0].equals(urls[i])) {
					available = true;
					break;
				}
			}
		}
		return available;
	}

	public int getVersion() {
		if (urls == null) {
			return 0;
		}
		return urls.length;
	}

	/**
	 * Returns null for a single-URL document or an index past the end. The part is marked cached
	 * exactly when the connector is shared.
	 */
	public RepositoryDocument getPart(int idx) throws IOException {
		if (urls == null) {
			return null;
		}
		if (idx >= urls.length) {
			return null;
		}
		return new HttpDocument(connector.openConnection(context, urls[idx], false), docId, context, urls[idx], connector, connector.isShared(), defaultFileName);
	}


	/**
	 * Repeated calls do nothing more. Afterwards openStream throws and logRequestError stays
	 * silent.
	 */
	public synchronized void close() {
		if (this.stream != null) {
			try {
				this.stream.close();
			} catch (IOException e) {
			}
			this.stream = null;
		}
		if (connection != null) {
			this.connection.disconnect();
			this.connection = null;
		}
		if (this.connector != null) {
			this.connector = null;
		}
	}

	public void finish() {
	}
	
	protected void logRequestError(RequestContext context, String message, Throwable error) {
		if (this.connector != null) {
			this.connector.logRequestError(context, message, error);
		}
	}

	public void readFrom(InputStream in) throws IOException {
	}

	public String getDisplayName() {
		return null;
	}

	public String getLanguage() {
		return null;
	}

	public String getUniqueId() {
		return null;
	}

	/**
	 * Random access is not supported. Reads report zero bytes, and writeBytes and readFrom ignore
	 * their input.
	 */
	public int readBytes(long position, byte[] bytes, int offsetInBuffer, int length) throws IOException {
		return 0;
	}

	public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
	}

	public String getDescription() {
		return null;
	}

}
