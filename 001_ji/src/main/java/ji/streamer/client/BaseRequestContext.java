/*
 * Wraps one servlet request and response for the streamer code. The constructor copies the request
 * parameters, cookies and ticket once, checks that a document id is present when a subclass
 * demands one, and then calls the subclass's resolveRequestType; later getters read either these
 * copies or the live request. getResponseWriter builds the output writer on first use and keeps
 * it.
 */
package ji.streamer.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.DataSource;
import ji.logging.jiLogger;
import ji.net.RequestException;
import ji.net.multipart.DefaultMultipartHeaders;
import ji.net.multipart.HeaderField;
import ji.net.multipart.ParameterHeaderField;
import ji.server.response.BaseResponse;
import ji.server.response.MultipartResponse;
import ji.server.response.Response;

/**
 * Base of the request contexts. The constructor reads the parameters and calls
 * resolveRequestType(); a subclass leaves requestType at -100 when it handles nothing and
 * sets -1 (and throws) for a bad request.
 */
public abstract class BaseRequestContext implements RequestContext
{
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected Parameters parameters;
	protected int requestType = -100;
	protected jiLogger logger;
	protected int statusCode;
	protected boolean persistent;
	protected Response responseWriter;
	private String documentId;
	private String encoding;
	private String ticket;
	private Cookie[] cookies;

	/**
	 * resolveRequestType is called from this constructor, so an override runs before the
	 * subclass's own field initializers and constructor body.
	 */
	public BaseRequestContext(String documentId, HttpServletRequest request, HttpServletResponse response, jiLogger logger)
		throws RequestException
	{
		this.documentId = documentId;
		this.request = request;
		this.response = response;
		this.logger = logger;
		this.parameters = new Parameters();
		// With a null request the parameters stay empty and cookies and ticket stay null.
		if (request != null) {
			// Only the first value of a repeated parameter is kept, as getParameter returns it.
			for (Object o : request.getParameterMap().keySet())
				parameters.put(o, request.getParameter((String) o));
			cookies = request.getCookies();
			ticket = request.getParameter("ticket");
		}
		// Checked after the parameters are copied and before the type is resolved, so a missing or
		// empty id fails before any subclass parsing.
		if (isDocumentRequired() && (documentId == null || documentId.length() == 0))
			throw new RequestException("No document specified");
		resolveRequestType();
	}

	/** The request parameters, first value of each. */
	public static class Parameters extends HashMap
	{
		public String getString(String name)
		{
			Object v = get(name);
			return v == null ? null : v.toString();
		}

		public boolean matches(String name, String value, boolean ignoreCase)
		{
			// An absent parameter never matches, even when value is null.
			String v = getString(name);
			return v != null && (ignoreCase ? v.equalsIgnoreCase(value) : v.equals(value));
		}
	}

	/** Handles the request types common to all contexts: none; requestType stays -100. */
	protected String resolveRequestType() throws RequestException
	{
		requestType = -100;
		return null;
	}

	protected boolean isDocumentRequired()
	{
		return false;
	}

	protected StringBuffer appendLine(StringBuffer buf, String line)
	{
		// A null line leaves buf as it is, possibly null; otherwise lines are joined by newlines,
		// so "a" then "b" give "a\nb".
		if (line == null)
			return buf;
		if (buf == null)
			buf = new StringBuffer();
		else if (buf.length() > 0)
			buf.append('\n');
		return buf.append(line);
	}

	protected boolean isGzipEncoded(HttpServletRequest req)
	{
		String enc = req.getHeader("Content-Encoding");
		// A case-insensitive substring test, so "x-gzip" or a list containing gzip also counts.
		return enc != null && enc.toLowerCase().indexOf("gzip") >= 0;
	}

	/** The request body, one char per byte; null without a body. */
	protected StringBuffer readBody(HttpServletRequest req, boolean gzip) throws IOException
	{
		InputStream in = req.getInputStream();
		if (in == null)
			return null;
		if (gzip)
			in = new GZIPInputStream(in);
		StringBuffer buf = new StringBuffer();
		try {
			byte[] b = new byte[8192];
			// Each byte becomes the char of the same value, so byte 0xE9 gives char 0xE9; the 0xff
			// mask keeps negative bytes from becoming chars near 0xFFFF.
			for (int n; (n = in.read(b)) != -1;)
				for (int i = 0; i < n; i++)
					buf.append((char) (b[i] & 0xff));
		} finally {
			// The stream, gzip wrapper included, is closed even when reading fails.
			in.close();
		}
		return buf;
	}

	protected void logTrace(String text)
	{
		if (logger != null)
			logger.log(text);
	}

	public String getDocumentId()
	{
		return documentId;
	}

	public int getRequestType()
	{
		return requestType;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	public Map getParameters()
	{
		return parameters;
	}

	public String getParameter(String name)
	{
		return parameters.getString(name);
	}

	public Cookie[] getCookies()
	{
		return cookies;
	}

	public void setCookies(Cookie[] cookies)
	{
		this.cookies = cookies;
	}

	public String getRemoteAddress()
	{
		// Unlike cookies and ticket, this reads the live request on each call.
		return request.getRemoteAddr();
	}

	public String getSessionId()
	{
		return request.getRequestedSessionId();
	}

	public String getClientLanguage()
	{
		String language = request.getHeader("Accept-Language");
		// The client header is used only when Accept-Language is missing or empty.
		if (language == null || language.length() == 0)
			language = request.getHeader("X-Client-Language");
		return language;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public String getCodebase()
	{
		return request.getParameter("codebase");
	}

	public String getClientVersion()
	{
		return request.getHeader("X-Client-Version");
	}

	public String getTicket()
	{
		return ticket;
	}

	public void setTicket(String ticket)
	{
		this.ticket = ticket;
	}

	public String getTicketValue()
	{
		return ticket;
	}

	public String getAcceptHeader()
	{
		return request.getHeader("Accept");
	}

	public int getFlags()
	{
		try {
			// A missing parameter makes parseInt throw NumberFormatException as well, so absent
			// and non-numeric flags both give 0.
			return Integer.parseInt(request.getParameter("flags"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public double getRelevance()
	{
		return -1.0;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	/**
	 * Multipart, of the type the client accepts (text/v1-(streamer-)multipart-response),
	 * otherwise a plain stream; made on first use.
	 */
	public Response getResponseWriter()
	{
		// Built once and cached; with no response, or when opening the stream fails, null is
		// returned and the next call tries again.
		if (responseWriter == null && response != null) {
			try {
				String accept = getAcceptHeader();
				// The Accept header must equal one of the two types exactly; any parameters or
				// list of types give a plain stream.
				if ("text/v1-multipart-response".equals(accept) || "text/v1-streamer-multipart-response".equals(accept)) {
					MultipartResponse writer = new MultipartResponse(response.getOutputStream());
					String boundary = writer.getBoundary();
					DefaultMultipartHeaders headers = new DefaultMultipartHeaders(logger);
					HeaderField type = new ParameterHeaderField("Content-Type", accept);
					// The writer's boundary goes in both the multipart headers and the servlet
					// content type so the client can split the parts.
					type.setParameter("boundary", boundary);
					headers.addField(type);
					writer.setHeaders(headers);
					// the feedback (status and completion lines) goes out in text parts
					DefaultMultipartHeaders feedback = new DefaultMultipartHeaders(logger);
					feedback.addField(new HeaderField("Content-Type", "text/plain"));
					writer.setPartHeaders(feedback);
					response.setContentType(accept + "; boundary=\"" + boundary + "\"");
					responseWriter = writer;
				} else {
					responseWriter = new BaseResponse(response.getOutputStream());
				}
				responseWriter.setLogger(logger);
			} catch (IOException e) {
				logTrace("No response stream: " + e.getMessage());
			}
		}
		return responseWriter;
	}

	public DataSource getDataSource()
	{
		return null;
	}

	public Object getPayload()
	{
		return null;
	}
}
