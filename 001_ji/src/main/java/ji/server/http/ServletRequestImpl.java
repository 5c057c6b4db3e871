/*
 * Presents a URL, a copy of an incoming servlet request's parameters and headers, and a piped
 * request body as an HttpServletRequest for a servlet run in this process. The constructor builds
 * the pipe, copies every header value from the delegate, and keeps the delegate for session, user,
 * address and cookie queries. The connection writes the body into requestBodyWriter and the
 * servlet reads it once through getInputStream or getReader. Path, query, host, port and protocol
 * come from the URL, while the method is always POST and the scheme is a fixed string.
 */
package ji.server.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ji.http.HttpDates;
import ji.http.HttpHeaders;
import view.util.BurnParameters;
import view.util.CollectionEnumeration;

public class ServletRequestImpl extends HttpMessageBase implements
		HttpServletRequest {
	
	private URL url;
	private HashMap attributes;
	private HttpHeaders headers;
	private BurnParameters parameters;
	private String characterEncoding;
	/**
	 * Set by the first getInputStream call, which getReader also goes through, so the body can be
	 * taken only once.
	 */
	private boolean inputStreamRequested;
	
	/**
	 * Two ends of one pipe: the connection writes the request body into requestBodyWriter and the
	 * servlet reads requestBody.
	 */
	PipedOutputStream requestBodyWriter;
	PipedInputStream requestBody;
	
	HttpServletRequest delegate;

	public ServletRequestImpl(URL url, HttpServletRequest delegate, Map initialParameters) throws IOException
	{
		this.url = url;
		this.attributes = new HashMap();
		// Passing false makes close on this end only wake waiting threads, so closeStreams and
		// disconnect leave the pipe open on the read side.
		requestBody = new DirectionalPipedInputStream(false);
		requestBodyWriter = new DirectionalPipedOutputStream(true, requestBody);
		
		parameters = new BurnParameters();
		// Parameters are copied from the delegate's map into a new object, so later changes here
		// stay local.
		parameters.putAll(delegate.getParameterMap());
		
		headers = new HttpDates();
		
		// A name may carry several values; adding each one separately keeps repeated headers
		// instead of keeping only the last.
		Enumeration headerNames = delegate.getHeaderNames();
		Object name = null;
		Object value = null;
		
		while(headerNames.hasMoreElements())
		{
			name = headerNames.nextElement();
			Enumeration headerValues = delegate.getHeaders((String)name);
			while (headerValues.hasMoreElements())
			{
				value = headerValues.nextElement();
				headers.addHeader((String)name, (String)value);
			}
		}
		
		inputStreamRequested = false;
		
		this.delegate = delegate;	
		
		
	}
	
	/**
	 * Closing the writer ends the body for the servlet's reads; closing requestBody only notifies,
	 * per its constructor flag. An IOException is printed and not rethrown.
	 */
	public void closeStreams()
	{
		try {
			requestBodyWriter.close();
			requestBody.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	public Object getAttribute(String arg0) {
		return attributes.get(arg0);
	}

	public Enumeration getAttributeNames() {
		return new CollectionEnumeration(attributes.keySet());
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public int getContentLength() {
		return headers.getIntHeader("Content-Length");
	}

	public String getContentType() {
		return headers.getHeader("Content-Type");
	}

	/**
	 * Single use: a second call, or getReader after this, throws. Example: getReader() followed by
	 * getInputStream() fails with "InputStream already requested".
	 */
	public ServletInputStream getInputStream() throws IOException {
		if (inputStreamRequested)
		{
			throw new IOException("InputStream already requested");
		}
		
		inputStreamRequested = true;		
		
		return new DelegatingServletInputStream(requestBody);
		
		
	}
	
	/**
	 * Adapts the pipe to ServletInputStream by reading one byte at a time from it.
	 */
	class DelegatingServletInputStream extends ServletInputStream
	{
		InputStream source;
		
		DelegatingServletInputStream(InputStream source) throws IOException
		{
			this.source = source;
		}
		
		/**
		 * Copies bytes into b from off until len bytes are stored, the array ends or a newline has
		 * been copied, and returns the count. Example: with body "ab\ncd" and len 10, calls return
		 * 3 ("ab\n"), then 2 ("cd"), then -1; -1 comes only when end of stream arrives before any
		 * byte.
		 */
		@Override
		public int readLine(byte[] b, int off, int len) throws IOException {
			int count = 0;
			
			int bbuf = 0;
			int boffset = off;
			
			// The b.length bound stops writing past the array when len exceeds the space after
			// off.
			while(count < len && boffset < b.length) 
			{
				bbuf = read();
				
				if (bbuf == -1)
				{
					if (count == 0) count = -1;
					break;
				}
				
				b[boffset++] = (byte)bbuf;
				count++;
				
				if (bbuf == '\n') break;
			}
			
			return count;
		}
		
		@Override
		public int read() throws IOException {
			return source.read();
		}
		
		/**
		 * Does nothing, so a servlet that closes its input leaves the pipe to the connection.
		 */
		@Override
		public void close() throws IOException {
		}
		
	};

	/**
	 * Address, session and user queries go to the delegate, or return null, 0 or false when it is
	 * null.
	 */
	public String getLocalAddr() {
		return delegate == null ? null : delegate.getLocalAddr();
	}

	public String getLocalName() {
		return delegate == null ? null : delegate.getLocalName();
	}

	public int getLocalPort() {
		return delegate == null ? 0 : delegate.getLocalPort();
	}

	public Locale getLocale() {
		return headers.getLocale();
	}

	public Enumeration getLocales() {
		return null;
	}

	public String getParameter(String arg0) {
		return parameters.getParameter(arg0);
	}

	public Map getParameterMap() {
		// Returns the same object that getParameter reads, not a copy.
		return parameters;
	}

	public Enumeration getParameterNames() {
		return parameters.getParameterNames();
	}

	public String[] getParameterValues(String arg0) {
		return parameters.getParameterValues(arg0);
	}

	/**
	 * Protocol, server name, port and paths come from the URL; getServerPort gives -1 when the URL
	 * names no port, as URL.getPort does.
	 */
	public String getProtocol() {
		return url.getProtocol();
	}

	public BufferedReader getReader() throws IOException {
		// Goes through getInputStream, so it uses up the one allowed read of the body; with no
		// encoding set the platform default charset is used.
		return new BufferedReader(characterEncoding == null ? new InputStreamReader(getInputStream()) : new InputStreamReader(getInputStream(), characterEncoding));
	}

	public String getRealPath(String arg0) {
		return null;
	}

	public String getRemoteAddr() {
		return delegate == null ? null : delegate.getRemoteAddr();
	}

	public String getRemoteHost() {
		return delegate == null ? null : delegate.getRemoteHost();
	}

	public int getRemotePort() {
		return delegate == null ? 0 : delegate.getRemotePort();
	}

	public RequestDispatcher getRequestDispatcher(String arg0) {
		return delegate == null ? null : delegate.getRequestDispatcher(arg0);
	}

	public String getScheme() {
		return "galranix";
	}

	public String getServerName() {
		return url.getHost();
	}

	public int getServerPort() {
		return url.getPort();
	}

	public boolean isSecure() {
		return true;
	}

	public void removeAttribute(String arg0) {
		attributes.remove(arg0);

	}

	public void setAttribute(String arg0, Object arg1) {
		attributes.put(arg0, arg1);

	}

	/**
	 * Stored without checking; only getReader uses it, so it takes effect only if set before that
	 * call.
	 */
	public void setCharacterEncoding(String arg0)
			throws UnsupportedEncodingException {
		characterEncoding  = arg0;
	}

	public String getAuthType() {
		return null;
	}

	public String getContextPath() {
		return null;
	}

	public Cookie[] getCookies() {
		
		return delegate.getCookies();
	}

	/**
	 * Returns 0 whatever headers were set.
	 */
	public long getDateHeader(String arg0) {
		return 0;
	}

	public String getHeader(String arg0) {
		return headers.getHeader(arg0);
	}

	public Enumeration getHeaderNames() {
		return headers.getHeaderNames();
	}

	public Enumeration getHeaders(String arg0) {
		return headers.getHeaders(arg0);
	}

	public int getIntHeader(String arg0) {
		return headers.getIntHeader(arg0);
	}

	/**
	 * Fixed; the connection's request method is not consulted.
	 */
	public String getMethod() {
		return "POST";
	}

	public String getPathInfo() {
		return url.getPath();
	}

	public String getPathTranslated() {
		return url.getPath();
	}

	public String getQueryString() {
		return url.getQuery();
	}

	public String getRemoteUser() {
		return delegate == null ? null : delegate.getRemoteUser();
	}

	/**
	 * Returns the full URL string, scheme and host included, the same text as getRequestURL.
	 */
	public String getRequestURI() {
		return url.toExternalForm();
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer(url.toExternalForm());
	}

	public String getRequestedSessionId() {
		return delegate == null ? null : delegate.getRequestedSessionId();
	}

	public String getServletPath() {
		return url.getPath();
	}

	public HttpSession getSession() {
		return delegate == null ? null : delegate.getSession();
	}

	public HttpSession getSession(boolean arg0) {
		return delegate == null ? null : delegate.getSession(arg0);
	}

	public Principal getUserPrincipal() {
		return delegate == null ? null : delegate.getUserPrincipal();
	}

	public boolean isRequestedSessionIdFromCookie() {
		return delegate == null ? false : delegate.isRequestedSessionIdFromCookie();
	}

	public boolean isRequestedSessionIdFromURL() {
		return delegate == null ? false : delegate.isRequestedSessionIdFromURL();
	}

	public boolean isRequestedSessionIdFromUrl() {
		return delegate == null ? false : delegate.isRequestedSessionIdFromUrl();
	}

	public boolean isRequestedSessionIdValid() {
		return delegate == null ? true : delegate.isRequestedSessionIdValid();
	}

	public boolean isUserInRole(String arg0) {
		return delegate == null ? false : delegate.isUserInRole(arg0);
	}
	
	
	/**
	 * Write end the connection hands out from getOutputStream; closing it ends the servlet's
	 * input.
	 */
	public OutputStream getRequestBodyOutput()
	{
		return requestBodyWriter;
	}

	/**
	 * Used by the connection's request-property methods; they change only this adapter's header
	 * copy.
	 */
	public void addHeader(String key, String value) {
		this.headers.addHeader(key, value);
	}

	public void setHeader(String key, String value) {
		this.headers.setHeader(key, value);
	}

	public Map getHeaderMap() {
		return this.headers.getHeaderMap();
	}
	
	
}
