/*
 * Runs an HttpServlet inside this process behind the HttpURLConnection API: the first connect, or
 * any getter through ensureConnected, starts one thread that calls service with request and
 * response adapters built from the given servlet request and response. Request properties set here
 * go into the request adapter, and bytes written to getOutputStream flow through a pipe to the
 * servlet's input stream. Response getters block in the response adapter until the servlet
 * commits, by writing its first byte, flushing or finishing, and then read status, headers and the
 * piped body. A servlet exception is kept in the runner and turns the reported status into 500
 * with the exception's message.
 */
package ji.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletHttpURLConnection extends HttpURLConnection {
	private HttpServlet servlet;
	private HttpServletRequest servletRequest;
	private HttpServletResponse servletResponse;
	
	private ServletRequestImpl requestWrapper;
	private ServletResponseImpl responseWrapper;
	
	private Thread connectionThread;
	
	/**
	 * Created once by connect; while it exists, later connect calls do not start another thread.
	 */
	private ServletRunner runner; 	

	public ServletHttpURLConnection(HttpServlet servlet, HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			URL url) throws IOException {
		super(url);

		this.servlet = servlet;
		this.servletRequest = servletRequest;
		this.servletResponse = servletResponse;
		this.responseWrapper = new ServletResponseImpl(this.servletResponse);
		// Headers and parameters of the incoming request are copied into the adapter, so later
		// setRequestProperty calls change only that copy.
		this.requestWrapper = new ServletRequestImpl(this.url, this.servletRequest, servletRequest.getParameterMap());		
	}

	public int getResponseCode() throws IOException {
		ensureConnected();
		// waits for the response to be committed, which follows any servlet error being recorded
		int status = responseWrapper.getStatus();
		// Example: a servlet that writes nothing, calls sendError(404, "missing") and lets the
		// IOException escape service has it recorded before finishResponse commits, so this
		// returns 500 and getResponseMessage returns "404 missing".
		if (runner.error == null)
		{
			return status;
		}
		else
		{
			return 500;
		}
	}


	public String getResponseMessage() throws IOException {
		ensureConnected();
		// waits for the response to be committed, which follows any servlet error being recorded
		String message = responseWrapper.getStatusMessage();

		if (runner.error == null)
		{
			return message;
		}
		else
		{
			return runner.error.getMessage();
		}	
	}

	/**
	 * These write into the same adapter object the runner passes to service, so they are meant to
	 * be called before connect starts the servlet.
	 */
	public void setRequestProperty(String key, String value) {

		requestWrapper.setHeader(key, value);

	}

	public void addRequestProperty(String key, String value) {

		requestWrapper.addHeader(key,value);
	}

	public String getRequestProperty(String key) {


		return this.requestWrapper.getHeader(key);

	}

	public Map getRequestProperties() {

		return this.requestWrapper.getHeaderMap();
	}


	/**
	 * Body of the servlet thread: runs service once, records any exception, and always ends by
	 * committing the response so the getters blocked in the calling thread return.
	 */
	private class ServletRunner implements Runnable
	{
		private ServletRequestImpl request;
		private HttpServlet servlet;
		private ServletResponseImpl response;
		/**
		 * Volatile so the caller sees it once commit wakes it; it is written in the catch block
		 * before finishResponse commits.
		 */
		private volatile Exception error;

		ServletRunner(ServletRequestImpl request, ServletResponseImpl response, HttpServlet servlet)
		{
			this.request = request;
			this.response = response;
			this.servlet = servlet;
		}

		public void run()
		{
			try {
				// short pause before running the servlet
				try
				{
					// An interrupt during the pause is ignored and the servlet still runs.
					Thread.sleep(100);
				}
				catch (Exception ex) { }

				servlet.service(request, response);						
			} catch (Exception ex) {
				// something went wrong. 
				this.error = ex;
				// close streams to communicate the error to the calling thread
				response.closeOutput();
				// Closing the response writer gives readers of getInputStream end of stream;
				// closing the request pipe's read end only wakes waiting threads, since that
				// stream's close does not shut the pipe.
				request.closeStreams();
			} finally {
				// in the event that the servlet ended before committing its reponse, flush it.
				// this ensures that our waiting threads will unblock
				finishResponse();
			}

		}

		/**
		 * Exceptions other than IOException are rewrapped keeping only their message.
		 */
		void rethrowError() throws IOException
		{
			if (error != null)
			{
				if (error instanceof IOException)
				{
					throw (IOException)error;
				}
				else
				{
					throw new IOException(error.getMessage());
				}
			}
		}

		/**
		 * flushBuffer marks the response committed even if the servlet wrote nothing; on success
		 * closing the writer ends the body stream, while on error the catch block has already
		 * closed it.
		 */
		private void finishResponse()
		{
			try {
				response.flushBuffer();

				if (error == null)
				{
					// close the servlet's output
					response.bodyWriter.close();								
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void connect() throws IOException {
		// Without a servlet there is nothing to run; ensureConnected only prints this exception.
		if (servlet==null)
		{
			throw new IOException("not available");
		}
		
		if (runner == null)
		{
			runner = new ServletRunner(this.requestWrapper, this.responseWrapper, this.servlet);

			connectionThread = new Thread(runner, "jiGalranixServletConnection");

			// A non-daemon thread keeps the JVM running until the servlet returns; its priority
			// matches the caller's.
			connectionThread.setDaemon(false);
			connectionThread.setPriority(Thread.currentThread().getPriority());
			connectionThread.start();
			this.connected = true;
		}
		
	}

	/**
	 * Connect failures are printed and not rethrown, so the calling getter carries on.
	 */
	private void ensureConnected()
	{
		try {
			if (!connected) connect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getContentLength() {
		ensureConnected();

		return responseWrapper.getContentLength();
	}

	public String getContentType() {
		ensureConnected();

		return responseWrapper.getContentType();
	}

	public String getContentEncoding() {
		ensureConnected();

		return responseWrapper.getContentEncoding();
	}

	public long getExpiration() {	
		return -1;
	}

	public long getDate() {
		return super.getDate();
	}

	public long getLastModified() {
		ensureConnected();

		return responseWrapper.getLastModified();
	}

	public String getHeaderField(String name) {
		ensureConnected();

		return responseWrapper.getHeader(name);	
	}

	public Map getHeaderFields() {
		ensureConnected();

		return responseWrapper.getHeaderMap();	
	}

	public int getHeaderFieldInt(String name, int Default) {
		ensureConnected();

		return responseWrapper.getIntHeaderOrDefault(name, Default);
	}

	/**
	 * Ignores the header and returns the caller's default unchanged.
	 */
	public long getHeaderFieldDate(String name, long Default) {
		return Default;
	}

	/**
	 * Index-based header access goes to the response adapter and waits for commit like the other
	 * getters.
	 */
	public String getHeaderFieldKey(int n) {
		ensureConnected();

		return responseWrapper.getHeaderName(n);
	}

	public String getHeaderField(int n) {
		ensureConnected();

		return responseWrapper.getHeaderValue(n);
	}


	public Object getContent() throws IOException {
		return null;
	}

	public Object getContent(Class[] classes) throws IOException {
		return null;
	}

	public Permission getPermission() throws IOException {
		return null;
	}

	/**
	 * Returns the read end of the response pipe; it reaches end of stream when the runner closes
	 * the writer after service returns or fails.
	 */
	public InputStream getInputStream() throws IOException {
		ensureConnected();

		return responseWrapper.getBodyStream();
	}

	public OutputStream getOutputStream() throws IOException {
		// starts the servlet, which reads what is written here; then rethrow from servlet, if an
		// error occurred.
		connect();
		// Only an error already recorded at this moment is rethrown; later servlet failures show
		// up through getResponseCode and getResponseMessage.
		runner.rethrowError();

		// Closing this stream really closes the request pipe, which lets the servlet's reads
		// return end of stream.
		return requestWrapper.getRequestBodyOutput();
	}

	public String toString() {
		return servlet.getServletInfo();
	}

	/**
	 * Closes the read end of the request pipe; with this stream type that only notifies threads
	 * waiting on it.
	 */
	public void disconnect() {
		try {
			this.requestWrapper.requestBody.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean usingProxy() {
		return true;
	}	
}
