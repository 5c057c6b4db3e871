/*
 * Collects a servlet's response in this process and hands it to another thread: status and headers
 * are stored locally, and the body goes into a pipe whose read end the connection returns. The
 * getters the connection uses block in awaitCommit until the response is committed, which happens
 * on the first byte written through the output stream or writer, or on flushBuffer. Errors and
 * redirects become IOExceptions that end the servlet's service call. The delegate response is used
 * only to encode URLs.
 */
package ji.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import ji.http.HttpDates;
import ji.http.HttpHeaders;

public class ServletResponseImpl extends HttpMessageBase implements HttpServletResponse {

	private HttpHeaders headers;
	private PipedInputStream body;
	PipedOutputStream bodyWriter;
	private int statusCode;
	private String statusMessage;
	/**
	 * Set by markCommitted and never cleared; reset refuses to run once it is true.
	 */
	private boolean committed;
	
	/**
	 * At most one of these is non-null, since getOutputStream and getWriter exclude each other.
	 */
	private ServletOutputStream outputStream;
	private PrintWriter writer;
	
	private HttpServletResponse delegate;
	
	public ServletResponseImpl(HttpServletResponse delegate) throws IOException
	{
		this.delegate = delegate;
		this.headers = new HttpDates();
		
		// Both ends are created closable, so closing bodyWriter gives the reader end of stream.
		body = new DirectionalPipedInputStream(true);
		bodyWriter = new DirectionalPipedOutputStream(true, body);
		committed = false;
		// Starts at 200 with message "OK" and the matching status-line entry.
		setStatus(SC_OK);
		
		outputStream = null;
		writer = null;
	}
	
	public void closeOutput()
	{
		try {
			bodyWriter.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public void addCookie(Cookie arg0) {
		// Only the cookie's name and value go into the header, as name=value.
		this.headers.addHeader("Set-Cookie", arg0.getName() + "=" + arg0.getValue());
	}

	public void addDateHeader(String arg0, long arg1) {
		headers.addDateHeader(arg0, new Date(arg1));
	}

	public void addHeader(String arg0, String arg1) {
		headers.addHeader(arg0, arg1);
	}

	public void addIntHeader(String arg0, int arg1) {
		headers.addIntHeader(arg0, arg1);
	}

	public boolean containsHeader(String arg0) {
		return headers.containsHeader(arg0);
	}

	/**
	 * Both spellings of each encode method call the delegate's method of the upper-case name.
	 */
	public String encodeRedirectURL(String arg0) {
		return delegate.encodeRedirectURL(arg0);
	}

	public String encodeRedirectUrl(String arg0) {
		return delegate.encodeRedirectURL(arg0);
	}

	public String encodeURL(String arg0) {
		return delegate.encodeURL(arg0);
	}

	public String encodeUrl(String arg0) {
		return delegate.encodeURL(arg0);
	}

	public void sendError(int arg0) throws IOException {
		sendError(arg0, null);
	}

	/**
	 * Example: sendError(404, "missing") throws IOException("404 missing") and sendError(503)
	 * throws IOException("503"); if it escapes service, the runner records it.
	 */
	public void sendError(int arg0, String arg1) throws IOException {
		if (arg1 == null) throw new IOException(arg0+"");
		throw new IOException(arg0 + " " + arg1);
	}

	public void sendRedirect(String arg0) throws IOException {
		throw new IOException("Redirect not permitted: " + arg0);
	}

	/**
	 * Blocks until commit, so the value read is the one in place at commit, not necessarily the
	 * initial 200.
	 */
	public int getStatus() {
		awaitCommit();
		return statusCode;
	}

	public String getStatusMessage() {
		awaitCommit();
		return statusMessage;
	}

	public void setDateHeader(String arg0, long arg1) {
		headers.setDateHeader(arg0, new Date(arg1));
	}

	public void setHeader(String arg0, String arg1) {
		headers.setHeader(arg0, arg1);
	}

	public void setIntHeader(String arg0, int arg1) {
		headers.setIntHeader(arg0, arg1);
	}

	/**
	 * The message here is always "OK". Example: setStatus(404) stores status 404, message "OK" and
	 * the entry "HTTP/1.1 404 OK" under the empty header name.
	 */
	public void setStatus(int arg0) {
		this.statusCode = arg0;
		this.statusMessage = "OK";
		headers.setHeader("", "HTTP/1.1 " + arg0 + " OK" );
	}

	public void setStatus(int arg0, String arg1) {
		this.statusCode = arg0;
		this.statusMessage = arg1;
		headers.setHeader("", "HTTP/1.1 " + arg0 + " " + arg1);
	}
	
	public int getContentLength()
	{
		awaitCommit();
		
		return headers.getIntHeader("Content-Length");
	}
	


	public String getContentEncoding() {
		awaitCommit();
		
		return headers.getHeaderField("Content-Encoding");
	}

	public String getContentType() {
		awaitCommit();
		
		return headers.getHeader("Content-Type");
	}	
	
	public String getHeader(String key)
	{
		awaitCommit();
		
		return headers.getHeaderField(key);
	}
	
	public Map getHeaderMap()
	{
		awaitCommit();
		
		return headers.getHeaderMap();
	}

	public InputStream getBodyStream() {
		awaitCommit();		
	
		return body;
	}

	/**
	 * The default is used only when the header is absent; a present header is read through
	 * getIntHeader.
	 */
	public int getIntHeaderOrDefault(String name, int Default) {
		awaitCommit();

		int result = Default;
		
		if (headers.containsHeader(name))
		{
			result = headers.getIntHeader(name);
		}
		
		return result;
	}

	public String getHeaderName(int n) {
		awaitCommit();

		
		return headers.getHeaderKey(n);		
	}

	public String getHeaderValue(int n) {
		awaitCommit();
		
		return headers.getHeaderValue(n);
	}



	/**
	 * Marks committed before flushing so threads in awaitCommit wake even if nothing was written,
	 * then flushes the pipe so its reader is notified.
	 */
	public void flushBuffer() throws IOException {
		markCommitted();
		
		bodyWriter.flush();
	}

	public int getBufferSize() {
		return 0;
	}

	public long getLastModified() {
		return headers.getDateHeader("Last-Modified");
	}

	public Locale getLocale() {
		awaitCommit();
		
		return headers.getLocale();
	}

	public String getCharacterEncoding() {
		return "UTF-8";
	}

	/**
	 * Repeated calls return the same stream; after getWriter this throws.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (writer == null)
		{
			if (outputStream == null)
			{
				outputStream = new CommittingServletOutputStream(bodyWriter, this);
			}
			
			return outputStream;
		}
		else
		{
			throw new IOException("PrintWriter has already been called returned from this object.");
		}
	}

	/**
	 * Encodes with UTF-8, the fixed getCharacterEncoding value; printed text waits in the
	 * OutputStreamWriter's buffer and reaches the pipe, committing the response, when that writer
	 * flushes.
	 */
	public PrintWriter getWriter() throws IOException {
		if (outputStream == null)
		{
			if (writer == null)
			{
				// Bytes from this writer reach the pipe through a committing stream, so the first
				// of them marks the response committed.
				writer = new PrintWriter(new OutputStreamWriter(new CommittingServletOutputStream(bodyWriter, this), getCharacterEncoding()));
			}
			
			return writer;
		}
		else
		{
			throw new IOException("ServletOutputStream has already been returned from this object");
		}		
	}

	public boolean isCommitted() {
		return committed;
	}

	/**
	 * Clears every header, including the status-line entry under the empty name, sets status 200
	 * with an empty message, and forgets both body handles so either kind can be requested again.
	 */
	public void reset() {
		if (committed)
		{
			throw new IllegalStateException("Response already committed.");
		}	
		this.headers.clear();
		this.statusCode = SC_OK;
		this.statusMessage = "";
		this.outputStream = null;
		this.writer = null;
	}

	public void resetBuffer() {
	}

	public void setBufferSize(int arg0) {
	}

	public void setCharacterEncoding(String arg0) {
	}

	public void setContentLength(int arg0) {
		headers.setIntHeader("Content-Length", arg0);
	}

	public void setContentType(String arg0) {
		headers.setHeader("Content-Type", arg0);
	}

	/**
	 * Example: Locale("en", "US") gives "en-US" and Locale("fr") gives "fr".
	 */
	public void setLocale(Locale arg0) {
		headers.setHeader("Content-Language", arg0.getCountry().length() == 0 ? arg0.getLanguage() : arg0.getLanguage() + "-" + arg0.getCountry());
	}
	
	/**
	 * Waits for markCommitted. An interrupt does not end the wait; it is restored on return.
	 */
	private synchronized void awaitCommit()
	{
		boolean interrupted = false;
		// Loops because wait can return without a notify; it ends only once markCommitted has set
		// the flag under this same lock.
		while(!committed)
		{
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}
	
	private void markCommitted()
	{
		// Synchronizing on the response uses the monitor awaitCommit waits on, so notifyAll wakes
		// every blocked getter.
		synchronized (this)
		{
			committed = true;
			notifyAll();
		}
	}
	
	/**
	 * Wraps the pipe writer so the first byte written marks the response committed. Only
	 * write(int) is overridden, so array writes reach the pipe one byte at a time through
	 * OutputStream's default loop.
	 */
	private class CommittingServletOutputStream extends ServletOutputStream
	{
		private OutputStream target;
		private boolean firstWrite;
		private ServletResponseImpl response;
		
		CommittingServletOutputStream(OutputStream target, ServletResponseImpl response)
		{
			this.target = target;
			this.firstWrite = true;
			this.response = response;
		}
		
		public void write(int arg0) throws IOException {
			if (firstWrite)
			{
				// The isCommitted check skips a second notify when flushBuffer has already
				// committed.
				if (!response.isCommitted())
					response.markCommitted();
				firstWrite = false;
			}
			
			target.write(arg0);
		}
		
		/**
		 * The inherited close and flush from OutputStream do nothing, so closing or flushing this
		 * stream leaves the pipe open; the runner closes bodyWriter when service ends.
		 */
		public void close() throws IOException
		{
			super.close();
		}
		
		public void flush() throws IOException
		{
			super.flush();
		}
	};
	
}
