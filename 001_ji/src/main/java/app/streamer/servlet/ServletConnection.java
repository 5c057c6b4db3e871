/*
 * Lets code that expects an HttpURLConnection fetch a resource of the same web application by
 * running it through a RequestDispatcher include instead of a network call. The constructor
 * accepts only a target URL whose host, port and path prefix match the current document's URL and
 * the given context. It then obtains a dispatcher for the context-relative path and wraps the live
 * request and response in CapturingRequest and CapturingResponse. During streamContent the
 * included resource reads request data through the request wrapper and writes its body to the
 * caller's stream through the response wrapper. Its status, headers and cookies land in this
 * connection's lower-cased header maps and inherited response fields, where the HttpURLConnection
 * getters find them. getOutputStream and getInputStream add a write-then-read sequence on top,
 * disconnect releases the wrappers and clears that shared state, and StubRequest and StubResponse
 * serve callers that have no live request or response.
 */
package app.streamer.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import ji.logging.jiLogger;
import view.util.StringUtil;

import startji.logging.jiLogManager;
import startji.util.TextUtil;

/**
 * 
 * The ServletConnection impersonates an HttpURLConnection by wrapping
 * a reference to the current response and request, acting as their wrappers
 * and providing a 3rd method of streaming data to client.
 * 
 *
 */
public class ServletConnection extends HttpURLConnection {

	/** The stub response
	 */
	CapturingResponse responseWrapper = null;
	
	/** The stub request
	 */
	CapturingRequest requestWrapper = null;
	
	/** The dispatcher which will handle streaming to response
	 */
	private RequestDispatcher dispatcher = null;
	
	/** A logger
	 */
	private jiLogger logger;

	/** Keep track of headers
	 */
	LinkedHashMap responseHeaders = new LinkedHashMap();
	/**
	 * Request headers copied from the live request by CapturingRequest and read back by its
	 * getHeader and getHeaderNames; setRequestProperty and addRequestProperty lower-case the keys,
	 * and the LinkedHashMap keeps the copy order for getHeaderNames.
	 */
	LinkedHashMap requestHeaders = new LinkedHashMap();

	/** An SimpleDateFormat for formatting and extracting dates
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

	/** The body
	 */
	public byte[] body;

	/** Instantiate the wrappers
	 * @param jdkUrl the request URL (from the user)
	 * @param context the current context, as obtained by request
	 * @param origUrl the original URL (of the current document)
	 * @param request the request
	 * @param response the response
	 */
	public ServletConnection(URL jdkUrl, String context, URL origUrl, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, jiLogger logger) throws IOException {
		// The target URL becomes the inherited url field, which getURL returns and which
		// CapturingRequest uses for the query string, request URI and request URL that the
		// included resource sees.
		super(jdkUrl);
		this.logger = logger;

		// Check that the URL is for a request in the current context
		boolean isSame = isSameContext(origUrl, context, jdkUrl);
		if (isSame) {
			log("Requested original document is same context as servlet");

			// Retrieve a dispatcher just to check that we can (will throw an error if we can't)
			dispatcher = getDispatcher(context, servletContext, jdkUrl);
			// Every failure branch below throws IOException, so any constructed instance has a
			// dispatcher and both wrappers set until disconnect or reset2 clears them.
			if (dispatcher != null) {
				// Get the new servlet path
				String origPath = origUrl.getPath();
				// The context prefix is removed from each path, without the query, to give the two
				// paths CapturingRequest works with; for the example above oldPath is /view and
				// newPath is /data.
				String servletPath = stripContext(context, origPath);
				if (servletPath != null) {
					String newPath = stripContext(context, jdkUrl.getPath());

					// Wrap the response and request
					responseWrapper = new CapturingResponse(response, this);
					// At construction the request wrapper copies the live request's headers and
					// method into this connection and its attributes into its own map, so later
					// changes to the live request are not seen.
					requestWrapper = new CapturingRequest(request, this, servletPath, newPath);
					
				} else {
					log("Couldn't find servlet path");
					throw new IOException("Unable to obtain servlet URL"); 
				}
			} else {
				log("Unable to retrieve request dispatcher");
				throw new IOException("Unable to retrieve dispatcher");
			}
		} else {
			log("Contexts do not match");
			throw new IOException("Contexts do not match");
		}

	}

	/** Connect - override so that we don't do anything
	 */
	public void connect() throws IOException {
	}

	/** Disconnect - override so that we close the streams and drop the objects
	 */
	public void disconnect() {
		// Releasing closes the request wrapper's input stream, and with it the stream given to
		// streamContent, while the caller's output stream stays open; the wrappers are released
		// before reset2 drops the references to them.
		responseWrapper.release();
		requestWrapper.release();
		reset2();
	}

	/** Clear the headers and drop the dispatcher and wrappers
	 */
	public void reset2() {
		// Once the dispatcher is null, both streamContent methods log and return 0 without
		// dispatching.
		responseHeaders.clear();
		requestHeaders.clear();
		dispatcher = null;
		requestWrapper = null;
		responseWrapper = null;
	}

	/** Override to report that no proxy is used
	 */
	public boolean usingProxy() {
		return false;
	}

	/** Return whether the request URL is to the same context
	 * as the current request
	 * @param origUrl the original document URL
	 * @param context the basic context
	 * @param requestUrl the new request URL
	 * @return true if they are the same context, otherwise false
	 */
	private boolean isSameContext(URL origUrl, String context, URL requestUrl) {
		// The test is symmetric in the two URLs: both paths must begin with context, the hosts
		// must match ignoring case, and the ports must be equal; any null argument gives false.
		if (origUrl != null && context != null && requestUrl != null) {
			String origPath = requestUrl.getPath();
			log("Current context: " + context);
			log("Original doc URL: " + requestUrl);
			log("Request URL: " + origUrl);
			String requestPath = origUrl.getPath();
			if (origPath != null && origPath.startsWith(context) && requestPath != null && requestPath.startsWith(context)) {
				String origHost = origUrl.getHost();
				int origPort = origUrl.getPort();
				String requestHost = requestUrl.getHost();
				int requestPort = requestUrl.getPort();
				if (origHost.equalsIgnoreCase(requestHost) && origPort == requestPort) {
					return true;
				}
			} else {
				log("Context of original document URL does not match ");
			}
		} else {
			log("Unable to determine context");
		}
		return false;
	}

	/** Get a request dispatcher from the context
	 * @param context the servlet context
	 * @param url the URL within that context
	 * @return a RequestDispatcher, or null if one
	 * couldn't be retrieved
	 */
	private RequestDispatcher	getDispatcher(String context, ServletContext servletContext, URL url) {
		// Builds a context-relative dispatcher path and keeps the query: /app/data with query id=7
		// and context /app gives /data?id=7. A null from ServletContext.getRequestDispatcher is
		// passed through to the constructor.
		String path = url.getPath();
		String servletPath = stripContext(context, path); 
		if (servletPath != null && path.startsWith(context)) {
			servletPath = path.substring(context.length(), path.length());
			String qs = url.getQuery();
			return servletContext.getRequestDispatcher(qs != null ? servletPath + '?' + qs : servletPath);
		} else {
			return null;
		}
	}

	/** Get servlet path 
	 */
	private String stripContext(String context, String url) {
		// Returns the part after the context prefix, the empty string when url equals the context,
		// and null when url does not start with it; callers treat null as failure.
		if (url.startsWith(context)) {
			return url.substring(context.length(), url.length());
		} else {
			return null;
		}
	}

	/** Stream content into the response after the current request has been
	 * dispatched
	 */
	public long streamContent(InputStream iS, OutputStream oS) throws IOException {
		// Stream content only if a request dispatcher has been successfully instantiated
		if (dispatcher != null) {
			try {
				// The included resource reads iS through the request wrapper's getInputStream and
				// writes into oS through the response wrapper, which counts the bytes.
				requestWrapper.setInputStream(iS);
				responseWrapper.setOutputStream(oS);
				dispatcher.include(requestWrapper, responseWrapper);
			} catch (ServletException e) {
				if (logger != null) {
					logger.log("Unable to create request dispatcher", e);
				}
				throw new IOException("Unable to include requested resource: " + e.getMessage());
			}

			// A ServletException from include is reported as an IOException; otherwise the length
			// is taken from what was set or written.
			long contentLength = responseWrapper.getContentLength2();
			// An unknown length is reported as 0, so a caller cannot tell an empty body from one
			// whose size was neither set nor counted.
			if (contentLength == -1) {
				log("Length of streamed content is not known");
				contentLength = 0;
			}
			return contentLength;

		} else {
			// The dispatcher is set only by the constructor, so this branch is reached only after
			// disconnect or reset2.
			log("Unable to create request dispatcher");
			return 0;
		}
	}
	
	/** Stream content into the response after the current request has been
	 * dispatched
	 */
	public long streamContent(OutputStream oS) throws IOException {
		// Stream content only if a request dispatcher has been successfully instantiated
		if (dispatcher != null) {
			try {
				// No request stream is set here, so the included resource gets whatever stream an
				// earlier streamContent(iS, oS) set, or else the live request's.
				responseWrapper.setOutputStream(oS);
				dispatcher.include(requestWrapper, responseWrapper);
			} catch (ServletException e) {
				if (logger != null) {
					logger.log("Unable to create request dispatcher", e);
				}
				throw new IOException("Unable to include requested resource: " + e.getMessage());
			}

			long contentLength = responseWrapper.getContentLength2();
			if (contentLength == -1) {
				log("Length of streamed content is not known");
				contentLength = 0;
			}
			return contentLength;

		} else {
			log("Unable to create request dispatcher");
			return 0;
		}
	}

	/** Log a trace message
	 */
	public void log(String message) {
		// Messages are written only when jiLogManager.isTrace(24) holds and a logger was supplied;
		// the two-argument form below skips the trace check.
		if (jiLogManager.isTrace(24) && logger != null) {
			logger.log(message);
		}
	}

	/** Log a message with an exception
	 */
	public void log(String message, Throwable t) {
		if (logger != null) {
			logger.log(message, t);
		}
	}

	/* ########################################
	 *	Additional overridden methods 
	 * ########################################
	 */

	public String getHeaderFieldKey(int arg_0) {
		// Returns the key at position arg_0 in insertion order; past the end, for an empty map or
		// a negative index, null. Example: with keys content-type,
		// content-length, 0 gives content-type and 5 gives null.
		Iterator iter = responseHeaders.keySet().iterator();
		int count = 0;
		String key = null;
		while (iter.hasNext() && count++ <= arg_0) {
			key = (String)iter.next();
		}
		// The hasNext test runs first, so count stops at the map size; with keys a, b and arg_0 =
		// 1 the loop runs twice, count ends at 2 and b is returned.
		return count > arg_0 ? key : null;
	}
	
	/**
	 * Same walk as getHeaderFieldKey, so index n yields the value of key n, and past the end null.
	 */
	public String getHeaderField(int arg_0) {
		Iterator iter = responseHeaders.keySet().iterator();
		int count = 0;
		String value = null;
		while (iter.hasNext() && count++ <= arg_0) {
			value = (String)responseHeaders.get(iter.next());
		}
		return count > arg_0 ? value : null;
	}
	
	public void setInstanceFollowRedirects(boolean arg_0) {
		super.setInstanceFollowRedirects(arg_0);
	}
	
	public boolean getInstanceFollowRedirects() {
		return super.getInstanceFollowRedirects();
	}
	
	public InputStream getErrorStream() {
		return super.getErrorStream();
	}
	
	public String getHeaderField(String arg_0) {
		// Response header keys are stored lower-cased, so the name is lower-cased for the lookup;
		// Content-Type and content-type find the same entry, and a null name throws
		// NullPointerException.
		return (String)responseHeaders.get(arg_0.toLowerCase());
	}
	
	public Map getHeaderFields() {
		// Collections.unmodifiableMap gives a read-only view, so headers recorded by a later
		// include, or cleared by reset2, show through the same map.
		return Collections.unmodifiableMap(responseHeaders);
	}
	
	public InputStream getInputStream() throws IOException {
		// body is filled only when a stream from getOutputStream is closed, so the expected order
		// is getOutputStream, write, close, then getInputStream.
		if (body == null) {
			throw new IOException("Can't call getInputStream()");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Each call runs the include again with a fresh stream over body as the request input, and
		// buffers the whole response in memory before returning it.
		streamContent(new ByteArrayInputStream(body), baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	public OutputStream getOutputStream() throws IOException {
		// Each call returns a new buffer; its close replaces body with its contents, and bytes
		// written without close never reach body.
		return new ByteArrayOutputStream() {
			public void close() throws IOException {
				super.close();
				body = toByteArray();
			}
		};
	}
	
	public String toString() {
		return super.toString();
	}
	
	public void setDoInput(boolean arg_0) {
		super.setDoInput(arg_0);
	}
	
	public boolean getDoInput() {
		return super.getDoInput();
	}
	
	
	public void setIfModifiedSince(long arg_0) {
		super.setIfModifiedSince(arg_0);
	}
	
	public long getIfModifiedSince() {
		return super.getIfModifiedSince();
	}
	
	public void setRequestProperty(String arg_0, String arg_1) {
		// Keys are lower-cased and a repeated name replaces the earlier value; CapturingRequest
		// copies the live request's headers through this method.
		requestHeaders.put(arg_0.toLowerCase(), arg_1);
	}

	public void addRequestProperty(String arg_0, String arg_1) {
		// A name already present, in any letter case, throws IllegalStateException and the stored
		// value is left as it was.
		if (requestHeaders.containsKey(arg_0.toLowerCase())) {
			throw new IllegalStateException();
		}
		requestHeaders.put(arg_0.toLowerCase(), arg_1);
	}
	
	public String getRequestProperty(String arg_0) {
		return (String)requestHeaders.get(arg_0.toLowerCase());
	}

	public Map getRequestProperties() {
		return Collections.unmodifiableMap(requestHeaders);
	}

	private void addResponseHeader(String arg_0, String arg_1) {
		// Stores one value per lower-cased name, exactly like setResponseHeader, so a second add
		// for the same name replaces the first.
		responseHeaders.put(arg_0.toLowerCase(), arg_1);
	}

	public boolean hasResponseHeader(String arg_0) {
		return responseHeaders.containsKey(arg_0.toLowerCase());
	}

	public void setResponseHeader(String arg_0, String arg_1) {
		responseHeaders.put(arg_0.toLowerCase(), arg_1);
	}

	public void setResponseStatus(int sc, String sm) {
		// Writes the inherited responseCode and responseMessage fields, which the inherited
		// getResponseCode and getResponseMessage then report.
		setResponseCode(sc);
		responseMessage = sm;
	}

	public void setResponseCode(int sc) {
		responseCode = sc;
	}
	
	/**
	 * Returns a response whose methods do nothing or return null, 0 or false.
	 */
	public static HttpServletResponse createStubResponse(URL url) {
		return new StubResponse();
	}

	/**
	 * Only the method is kept; every other accessor of StubRequest returns null, 0 or false.
	 */
	public static HttpServletRequest createStubRequest(URL url, String method) {
		StubRequest stubRequest = new StubRequest();
		stubRequest.setMethod(method);
		return stubRequest;
	}	
	

	/* ######################################
	 *	The following 2 classes are wrappers 
	 * ######################################
	 */

	/* ######################################
	 * 	Capturing request 
	 * ######################################
	 */
	private class CapturingRequest extends HttpServletRequestWrapper {
		private ServletConnection connection = null;
		private String oldPath = null;
		private String newPath = null;
		/**
		 * Holds the attributes the included resource sees; it starts as a copy of the live
		 * request's, and setAttribute or removeAttribute here never reach the live request.
		 */
		private HashMap attributes = new HashMap();
		/**
		 * Set by streamContent(iS, oS), returned by getInputStream and closed by release.
		 */
		private DelegatingInputStream inputStream = null;

		/**
		 * Wraps the live request for the include, answering headers, method, query and URL from
		 * the connection and target URL, and delegating most other calls to the live request.
		 */
		public CapturingRequest(HttpServletRequest servletRequest, ServletConnection servletConnection, String oldPath, String newPath) {
			super(servletRequest);
			this.connection = servletConnection;
			copyHeaders(servletRequest, servletConnection);
			copyAttributes(servletRequest, servletConnection);
			this.oldPath = oldPath;
			this.newPath = newPath;
		}

		/**
		 * Closing the delegating stream closes the caller's source stream; connection is nulled,
		 * so the header, method and URL getters throw NullPointerException if used after release.
		 */
		public void release() {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// No action
				}
				inputStream = null;
			}
			connection = null;
			if (attributes != null) {
				attributes.clear();
			}
		}

		/**
		 * Adapts a plain InputStream to ServletInputStream by forwarding every call, including
		 * mark, reset and close, to source.
		 */
		public class DelegatingInputStream extends ServletInputStream {
			private InputStream source = null;

			public DelegatingInputStream(InputStream value) {
				source = value;
			}
			public int read() throws IOException {
				return source.read();
			}
			public int read(byte[] b) throws IOException {
				return source.read(b);
			}
			public int read(byte[] b, int off, int len) throws IOException {
				return source.read(b, off, len);
			}
			public long skip(long n) throws IOException {
				return source.skip(n);
			}

			public int available() throws IOException {
				return source.available();
			}
			public void close() throws IOException {
				source.close();
			}
			public synchronized void mark(int readLimit) {
				source.mark(readLimit);
			}
			public synchronized void reset() throws IOException {
				source.reset();
			}
			public boolean markSupported() {
				return source.markSupported();
			}


		}

		public void setInputStream(InputStream value) {
			inputStream = new DelegatingInputStream(value);
		}

		/**
		 * Copies each live header into the connection's request headers, where getHeader and
		 * getHeaderNames read them, then copies the method; the method is copied only when header
		 * names can be listed.
		 */
		private void copyHeaders(HttpServletRequest servletRequest, ServletConnection servletConnection) {
			if (servletRequest != null) {
				Enumeration e = servletRequest.getHeaderNames();
				if (e != null) {
					while (e.hasMoreElements()) {
						String name = (String)e.nextElement();
						servletConnection.setRequestProperty(name, servletRequest.getHeader(name));
					}
					try {
						// HttpURLConnection.setRequestMethod accepts only its known methods, so a
						// method such as PATCH is logged and the connection keeps its default GET.
						servletConnection.setRequestMethod(servletRequest.getMethod());

					} catch (ProtocolException e1) {
						log("Couldn't set request method", e1);
					}
				}
			}
		}

		/**
		 * Takes a snapshot of the live attributes into the local map through setAttribute;
		 * instance field initialisers run before the constructor body, so attributes already
		 * exists here.
		 */
		private void copyAttributes(HttpServletRequest servletRequest, ServletConnection servletConnection) {
			if (servletRequest != null) {
				Enumeration e = servletRequest.getAttributeNames();
				if (e != null) {
					while (e.hasMoreElements()) {
						String name = (String)e.nextElement();
						setAttribute(name, servletRequest.getAttribute(name));
					}
				}
			}
		}
		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		public Enumeration getAttributeNames() {
			return Collections.enumeration(attributes.keySet());
		}

		public void removeAttribute(String arg_0) {
			attributes.remove(arg_0);
		}
		public void setAttribute(String arg_0, Object arg_1) {
			attributes.put(arg_0, arg_1);
		}


		/* Overriding all super methods - not very helpful for a dispatcher
		 */
		public ServletRequest getRequest() {
			return super.getRequest();
		}
		public String getAuthType() {
			return super.getAuthType();
		}
		public String getContextPath() {
			return super.getContextPath();
		}
		public Cookie[] getCookies() {
			return super.getCookies();
		}
		public long getDateHeader(String name) {
			// The header is parsed with the outer dateFormat; an absent or empty value gives -1,
			// and text that does not parse throws IllegalArgumentException.
			String dateStr = connection.getRequestProperty(name);
			long date = -1L;
			if (!StringUtil.isEmptyString(dateStr)) {
				try {
					date = dateFormat.parse(dateStr).getTime();
				} catch (ParseException e) {
					throw new IllegalArgumentException("Unable to convert date header " + name + " with value " + dateStr + " to a date.");
				}
			}
			return date;
		}
		public String getHeader(String arg_0) {
			return connection.getRequestProperty(arg_0);
		}
		public Enumeration getHeaderNames() {
			return Collections.enumeration(connection.getRequestProperties().keySet());
		}
		public Enumeration getHeaders(String ret) {
			// Returns an enumeration of exactly one element, getHeader's value, which is null when
			// the header is absent.
			LinkedHashMap headerMap = new LinkedHashMap();
			headerMap.put(ret, getHeader(ret));
			return Collections.enumeration(headerMap.values());
		}
		public int getIntHeader(String arg_0) {
			return super.getIntHeader(arg_0);
		}
		public String getMethod() {
			// Reads the method copied by copyHeaders, or GET if none was copied.
			return connection.getRequestMethod();
		}
		public String getPathInfo() {
			return super.getPathInfo();
		}
		public String getQueryString() {
			return connection.getURL().getQuery();
		}
		public String getRemoteUser() {
			return super.getRemoteUser();
		}
		public String getRequestURI() {
			try {
				// The target path goes through java.net.URI, so /app/data gives /app/data, and a
				// path that URI rejects gives null.
				URI uri = new URI(connection.getURL().getPath());
				return uri.toString();
			} catch (URISyntaxException e) {
				return null;
			}
		}
		public StringBuffer getRequestURL() {
			return new StringBuffer(connection.getURL().toString());
		}
		public String getRequestedSessionId() {
			return super.getRequestedSessionId();
		}
		public String getServletPath() {
			// The live servlet path is passed to TextUtil.replace with oldPath and newPath; when
			// oldPath is null, newPath is returned unchanged.
			String sp = super.getServletPath();
			if (oldPath != null) {
				return TextUtil.replace(sp, oldPath, newPath);
			} else {
				return newPath;
			}
		}
		public String getRealPath(String arg_0) {
			// Same handling as getServletPath, applied to the live real path for arg_0.
			String rp = super.getRealPath(arg_0);
			if (oldPath != null) {
				return TextUtil.replace(rp, oldPath, newPath);
			} else {
				return newPath;
			}
		}
		public String getPathTranslated() {
			String pt = super.getPathTranslated();
			if (oldPath != null) {
				return TextUtil.replace(pt, oldPath, newPath);
			} else {
				return newPath;
			}
		}
		public int getContentLength() {
			return super.getContentLength();
		}
		public String getContentType() {
			return super.getContentType();
		}
		public ServletInputStream getInputStream() throws IOException {
			// Prefers the stream set by streamContent(iS, oS); before one is set, or after
			// release, the live request's stream is returned.
			if (inputStream != null) {
				return inputStream;
			} else {
				return super.getInputStream();
			}
		}
		public String getLocalAddr() {
			return super.getLocalAddr();
		}
		public String getLocalName() {
			return super.getLocalName();
		}
		public int getLocalPort() {
			return super.getLocalPort();
		}
		public Locale getLocale() {
			return super.getLocale();
		}
		public Enumeration getLocales() {
			return super.getLocales();
		}
		public String getProtocol() {
			return super.getProtocol();
		}
		public BufferedReader getReader() throws IOException {
			return super.getReader();
		}
		public String getRemoteAddr() {
			return super.getRemoteAddr();
		}
		public String getRemoteHost() {
			return super.getRemoteHost();
		}
		public int getRemotePort() {
			return super.getRemotePort();
		}
		public RequestDispatcher getRequestDispatcher(String arg_0) {
			return super.getRequestDispatcher(arg_0);
		}
		public String getScheme() {
			return super.getScheme();
		}
		public String getServerName() {
			return super.getServerName();
		}
		public int getServerPort() {
			return super.getServerPort();
		}
		public boolean isSecure() {
			return super.isSecure();
		}
		public void setRequest(ServletRequest arg_0) {
			super.setRequest(arg_0);
		}
	}







	/**
	 * Records the included resource's status, headers and cookies on the connection and sends its
	 * body through a CountingOutputStream to the stream given to streamContent.
	 */
	private class CapturingResponse extends HttpServletResponseWrapper {

		/**
		 * Null until setOutputStream is called; getOutputStream returns it as is and getWriter
		 * wraps it.
		 */
		private CountingOutputStream outputStream = null;
		private PrintWriter writer = null;
		private int mode;
		ServletConnection connection = null;


		public CapturingResponse(HttpServletResponse servletResponse, ServletConnection servletConnection) {
			super(servletResponse);
			connection = servletConnection;
		}

		public void release() {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// No action
				}
				outputStream = null;
			}
			connection = null;
		}

		/**
		 * Passes bytes to target and adds each written length to count, which getContentLength2
		 * uses when no content-length header was set; close is inherited from OutputStream and
		 * does not close target.
		 */
		public class CountingOutputStream extends ServletOutputStream {
			private OutputStream target = null;
			private int count = 0;

			public CountingOutputStream(OutputStream value) {
				target = value;
				count = 0;
			}

			public void write(int b) throws IOException {
				target.write(b);
				count++;
			}

			public void write(byte[] b) throws IOException {
				target.write(b);
				count += b.length;
			}

			public void write(byte[] b, int off, int len) throws IOException {
				target.write(b, off, len);
				count += len;
			}

			public void print(String s) throws IOException {

			}

			public int getWrittenCount() {
				return count;
			}
		}

		/**
		 * writer is dropped so that the next getWriter wraps the new stream rather than the
		 * previous one.
		 */
		public void setOutputStream(OutputStream value) {
			outputStream = new CountingOutputStream(value);
			writer = null;
		}
		private void setMode(int i) {
			mode = i;
		}

		/**
		 * Text written through this writer goes to the stream given to streamContent and is
		 * counted once flushed.
		 */
		public PrintWriter getWriter() {
			setMode(1);
			if (writer == null) {
				// The PrintWriter buffers text, so bytes reach outputStream and its count only on
				// flush; getContentLength2 flushes before reading the count.
				writer = new PrintWriter(outputStream);
			}
			return writer;
		}

		public ServletOutputStream getOutputStream() throws IOException {
			setMode(2);
			return outputStream;
		}
		public void setContentType(String arg_0) {
			// Stored as a response header so that the connection's getContentType, which reads
			// content-type through getHeaderField, returns it.
			connection.setResponseHeader("content-type", arg_0);
		}

		public String getContentType() {
			return connection.getContentType();
		}

		public long getContentLength2() {
			// When the connection has no length, use the number of bytes written
			if (writer != null) {
				writer.flush();
			}
			// The connection's getContentLength parses the content-length header recorded by
			// setContentLength; after setContentLength(500) the result is 500, and with no header
			// but 120 bytes written it is 120.
			long contentLength = connection.getContentLength();
			if (contentLength == -1) {
				log("Unknown content length from connection, using result from written");
				// If no output stream was set, -1 is returned, and streamContent turns it into 0.
				if (outputStream != null) {
					contentLength = outputStream.getWrittenCount();
				}
			}		
			return contentLength;
		}

		public void setContentLength(int arg_0) {
			connection.setResponseHeader("content-length", Integer.toString(arg_0));
		}

		public void addCookie(Cookie arg_0) {
			// Stored under set-cookie; since one value is kept per name, only the last cookie
			// added remains.
			connection.addResponseHeader("Set-Cookie", formatCookie(arg_0));
		}

		private String formatCookie(Cookie cookie) {
			// Example: name sid, value abc, path /app, the default max age of -1 and not secure
			// give sid=abc; Path=/app. A null value gives sid=, and Max-Age appears for 0 and
			// above.
			StringBuffer sb = new StringBuffer(cookie.getName()).append('=').append(cookie.getValue() != null ? cookie.getValue() : "");
			if (cookie.getDomain() != null) {
				sb.append("; Domain=").append(cookie.getDomain());
			}
			if (cookie.getPath() != null) {
				sb.append("; Path=").append(cookie.getPath());
			}
			if (cookie.getMaxAge() >= 0) {
				sb.append("; Max-Age=").append(cookie.getMaxAge());
			}
			if (cookie.getSecure()) {
				sb.append("; Secure");
			}
			return sb.toString();
		}

		public void addDateHeader(String arg_0, long arg_1) {
			// Formatted with the pattern EEE, dd MMM yyyy HH:mm:ss zzz in English and in the JVM's
			// default time zone.
			connection.addResponseHeader(arg_0, ServletConnection.this.dateFormat.format(new Date(arg_1)));
		}

		public void addHeader(String arg_0, String arg_1) {
			connection.addResponseHeader(arg_0, arg_1);
		}

		public void addIntHeader(String arg_0, int arg_1) {
			connection.addResponseHeader(arg_0, Integer.toString(arg_1));
		}
		public boolean containsHeader(String arg_0) {
			return connection.hasResponseHeader(arg_0);
		}

		/**
		 * The connection records the code passed; sendError(404, m) stores 404 with
		 * message m.
		 */
		public void sendError(int arg_0, String arg_1) throws IOException {
			connection.setResponseStatus(arg_0, arg_1);
		}

		public void sendError(int arg_0) throws IOException {
			// Only the code is recorded; nothing is written to the body.
			connection.setResponseCode(arg_0);
		}
		public void sendRedirect(String arg_0) throws IOException {
			// Records 302 and the location exactly as given; the URL is not resolved and the call
			// returns normally.
			connection.setResponseCode(302);
			connection.setResponseHeader("location", arg_0);
		}

		public void setDateHeader(String arg_0, long arg_1) {
			connection.setResponseHeader(arg_0, ServletConnection.this.dateFormat.format(new Date(arg_1)));
		}

		public void setHeader(String arg_0, String arg_1) {
			connection.setResponseHeader(arg_0, arg_1);
		}

		public void setIntHeader(String arg_0, int arg_1) {
			connection.setResponseHeader(arg_0, Integer.toString(arg_1));
		}

		public void setStatus(int arg_0, String arg_1) {
			connection.setResponseStatus(arg_0, arg_1);
		}
		public void setStatus(int arg_0) {
			connection.setResponseCode(arg_0);
		}


		// Overriding all super methods - not very helpful for a dispatcher
		public ServletResponse getResponse() {
			return super.getResponse();
		}


	}




	/**
	 * Inert request for callers without a live one: setters do nothing and getters return null, 0
	 * or false, except getMethod.
	 */
	private static class StubRequest implements HttpServletRequest {
		
		private String method;
		
		/** Ignore
		 */
		public void setCharacterEncoding(String arg_0) throws UnsupportedEncodingException {
			
		}

		public void setMethod(String method) {
			this.method = method;
		}
		
		/** Ignore
		 */
		public void setAttribute(String arg_0, Object arg_1) {
			
		}

		/** Ignore
		 */
		public void removeAttribute(String arg_0) {
			
		}

		/** Return false
		 */
		public boolean isSecure() {
			return false;
		}

		/** Return 0
		 */
		public int getServerPort() {
			return 0;
		}

		/** Return null
		 */
		public String getServerName() {
			return null;
		}

		/** Return null
		 */
		public String getScheme() {
			return null;
		}

		/** Return null
		 */
		public RequestDispatcher getRequestDispatcher(String arg_0) {
			return null;
		}

		/** Return 0
		 */
		public int getRemotePort() {
			return 0;
		}

		/** Return null
		 */
		public String getRemoteHost() {
			return null;
		}

		/** Return null
		 */
		public String getRemoteAddr() {
			return null;
		}

		/** Return null
		 */
		public String getRealPath(String arg_0) {
			return null;
		}

		/** Return null
		 */
		public BufferedReader getReader() throws IOException {
			return null;
		}

		/** Return null
		 */
		public String getProtocol() {
			return null;
		}

		/** Return null
		 */
		public String[] getParameterValues(String arg_0) {
			return null;
		}

		/** Return null
		 */
		public Enumeration getParameterNames() {
			return null;
		}

		/** Return null
		 */
		public Map getParameterMap() {
			return null;
		}

		/** Return null
		 */
		public String getParameter(String arg_0) {
			return null;
		}

		/** Return null
		 */
		public Enumeration getLocales() {
			return null;
		}

		/** Return null
		 */
		public Locale getLocale() {
			return null;
		}

		/** Return 0
		 */
		public int getLocalPort() {
			return 0;
		}

		/** Return null
		 */
		public String getLocalName() {
			return null;
		}

		/** Return null
		 */
		public String getLocalAddr() {
			return null;
		}

		/** Return null
		 */
		public ServletInputStream getInputStream() throws IOException {
			return null;
		}

		/** Return null
		 */
		public String getContentType() {
			return null;
		}

		/** Return 0
		 */
		public int getContentLength() {
			return 0;
		}

		/** Return null
		 */
		public String getCharacterEncoding() {
			return null;
		}

		/** Return null
		 */
		public Enumeration getAttributeNames() {
			return null;
		}

		/** Return null
		 */
		public Object getAttribute(String arg_0) {
			return null;
		}

		/** Return false
		 */
		public boolean isUserInRole(String arg_0) {
			return false;
		}

		/** Return false
		 */
		public boolean isRequestedSessionIdValid() {
			return false;
		}

		/** Return false
		 */
		public boolean isRequestedSessionIdFromUrl() {
			return false;
		}

		/** Return false
		 */
		public boolean isRequestedSessionIdFromURL() {
			return false;
		}

		/** Return false
		 */
		public boolean isRequestedSessionIdFromCookie() {
			return false;
		}

		/** Return null
		 */
		public Principal getUserPrincipal() {
			return null;
		}

		/** Return null
		 */
		public HttpSession getSession(boolean arg_0) {
			return null;
		}

		/** Return null
		 */
		public HttpSession getSession() {
			return null;
		}

		/** Return null
		 */
		public String getServletPath() {
			return null;
		}

		/** Return null
		 */
		public String getRequestedSessionId() {
			return null;
		}

		/** Return null
		 */
		public StringBuffer getRequestURL() {
			return null;
		}

		/** Return null
		 */
		public String getRequestURI() {
			return null;
		}

		/** Return null
		 */
		public String getRemoteUser() {
			return null;
		}

		/** Return null
		 */
		public String getQueryString() {
			return null;
		}

		/** Return null
		 */
		public String getPathTranslated() {
			return null;
		}

		/** Return null
		 */
		public String getPathInfo() {
			return null;
		}

		/** Return the method
		 */
		public String getMethod() {
			return method;
		}

		/** Return 0
		 */
		public int getIntHeader(String arg_0) {
			return 0;
		}

		/** Return null
		 */
		public Enumeration getHeaders(String arg_0) {
			return null;
		}

		/** Return null
		 */
		public Enumeration getHeaderNames() {
			return null;
		}

		/** Return null
		 */
		public String getHeader(String arg_0) {
			return null;
		}

		/** Return 0
		 */
		public long getDateHeader(String arg_0) {
			return 0L;
		}

		/** Return null
		 */
		public Cookie[] getCookies() {
			return null;
		}

		/** Return null
		 */
		public String getContextPath() {
			return null;
		}

		/** Return null
		 */
		public String getAuthType() {
			return null;
		}

		
	}
	
	/**
	 * Inert response: each setter, header, cookie and error method does nothing, and each getter
	 * returns null, 0 or false.
	 */
	private static class StubResponse implements HttpServletResponse {

		/** Ignore
		 */
		public void setLocale(Locale arg_0) {

		}
		
		/** Ignore
		 */
		public void setContentType(String arg_0) {

		}

		/** Ignore
		 */
		public void setContentLength(int arg_0) {

		}

		/** Ignore
		 */
		public void setCharacterEncoding(String arg_0) {

		}

		/** Ignore
		 */
		public void setBufferSize(int arg_0) {

		}

		/** Ignore
		 */
		public void resetBuffer() {

		}

		/** Ignore
		 */
		public void reset() {

		}

		/** Return false
		 */
		public boolean isCommitted() {
			return false;
		}

		/** Return null
		 */
		public PrintWriter getWriter() throws IOException {
			return null;
		}

		/** Return null
		 */
		public ServletOutputStream getOutputStream() throws IOException {
			return null;
		}

		/** Return null
		 */
		public Locale getLocale() {
			return null;
		}

		/** Return null
		 */
		public String getContentType() {
			return null;
		}

		/** Return null
		 */
		public String getCharacterEncoding() {
			return null;
		}

		/** Return 0
		 */
		public int getBufferSize() {
			return 0;
		}

		/** Ignore
		 */
		public void flushBuffer() throws IOException {

		}

		/** Ignore
		 */
		public void setStatus(int arg_0, String arg_1) {

		}
		public void setStatus(int arg_0) {

		}

		/** Ignore
		 */
		public void setIntHeader(String arg_0, int arg_1) {

		}

		/** Ignore
		 */
		public void setHeader(String arg_0, String arg_1) {

		}

		/** Ignore
		 */
		public void setDateHeader(String arg_0, long arg_1) {

		}

		/** Ignore
		 */
		public void sendRedirect(String arg_0) throws IOException {

		}

		/** Ignore
		 */
		public void sendError(int arg_0, String arg_1) throws IOException {

		}
		public void sendError(int arg_0) throws IOException {

		}

		/** Return null
		 * @deprecated
		 */
		public String encodeUrl(String arg_0) {
			return null;
		}
		public String encodeURL(String arg_0) {
			return null;
		}

		/** Return null
		 * @deprecated
		 */
		public String encodeRedirectUrl(String arg_0) {
			return null;
		}
		public String encodeRedirectURL(String arg_0) {
			return null;
		}

		/** Return false
		 */
		public boolean containsHeader(String arg_0) {
			return false;
		}

		/** Ignore
		 */
		public void addIntHeader(String arg_0, int arg_1) {

		}

		/** Ignore
		 */
		public void addHeader(String arg_0, String arg_1) {

		}

		/** Ignore
		 */
		public void addDateHeader(String arg_0, long arg_1) {

		}

		/** Ignore
		 */
		public void addCookie(Cookie arg_0) {

		}

	}
}
