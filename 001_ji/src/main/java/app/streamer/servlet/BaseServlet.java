/*
 * Adds CORS handling, startup configuration, a status page and error reporting to servlets that
 * extend it. init runs the parent init and then configure. A configure failure is recorded in a
 * MessageCollector, and only hosted mode stops startup. After that, init reads the allowed origins
 * from numbered "corsorigin" properties, and CORS is switched on only if at least one origin is
 * found. applyCorsHeaders checks each request against that origin set and the fixed method and
 * header lists. writeErrorResponse reports failures in an X-Error header with status 200 and can
 * also write the message as the body.
 */
package app.streamer.servlet;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.io.ResourceRegistry;
import ji.net.HeaderEncoder;
import ji.server.ServerControl;
import ji.server.util.InitException;
import ji.server.util.MessageCollector;
import ji.server.util.ServerSupport;
import ji.server.util.ServletPaths;
import ji.server.util.cl.WorkingDirectoryException;
import view.util.BoolParser;

import startji.logging.jiLogManager;
import startji.util.TextUtil;

public abstract class BaseServlet extends ConfigurableServlet {
	private static final long serialVersionUID = -2349752271510452874L;

	private boolean corsEnabled = false;

	/**
	 * Holds the configured origin values and is filled only by init. Origins in it are matched
	 * case-sensitively against the Origin header.
	 */
	private final Set allowedOrigins = new HashSet();  // "*" allows any origin
	
	// case-insensitive headers that are allowed
	private final static String allowedHeaders[] = {"X-CDH","X-CId","X-CCH","X-LCId","X-Client-Version","X-Client-Language","X-Client-Type","X-Error","X-ClientRegistration","X-Server-Version","Content-Type","Origin","X-SCR"};

	// case-insensitive headers that can be exposed
	private static final String[] exposedHeaders= {"X-ClientRegistration","X-Server-Version","X-Error"};

	// case-insensitive methods
	private static final String[] allowedMethods = {"GET", "POST", "HEAD", "OPTIONS"};

	/**
	 * Joins the values with ", ", so {"GET","POST"} becomes "GET, POST". An empty array gives an
	 * empty string.
	 */
	private static String joinValues(String[] values) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			b.append(values[i]);
			if (i < values.length - 1)
				b.append(", ");
		}
		return b.toString();
	}

	/**
	 * Does a linear, case-insensitive scan. A null element never matches, because
	 * equalsIgnoreCase(null) is false.
	 */
	private static boolean containsIgnoreCase(String[] elements, String element) {
		for (int i = 0; i < elements.length; i++)
			if (elements[i].equalsIgnoreCase(element))
				return true;
		return false;
	}

	/**
	 * Does nothing until init has found an origin. An origin is accepted when the set is empty,
	 * holds "*", or holds the exact Origin header. A rejected origin gets no CORS headers at all.
	 */
	public void applyCorsHeaders(HttpServletRequest request, HttpServletResponse response, boolean preflight) {
		if (!corsEnabled) return;
		String origin = request.getHeader("Origin");
		boolean listedOrigin = origin != null && allowedOrigins.contains(origin);
		if (allowedOrigins == null || allowedOrigins.isEmpty() || allowedOrigins.contains("*") || listedOrigin) {
			// let's allow that origin
			if (preflight) {
				// preflight - need to check options
				String methodsRequested = request.getHeader("Access-Control-Request-Method");
				// A preflight with no Access-Control-Request-Method header also fails here,
				// because null matches nothing.
				if (!containsIgnoreCase(allowedMethods,methodsRequested)) throw new RuntimeException("Method not allowed.");

				String headerList = request.getHeader("Access-Control-Request-Headers");
				// Splits the requested headers on commas and trims each entry before matching, so
				// "Content-Type, X-CId" passes both checks.
				String[] headersRequested = headerList == null ? new String[0] : headerList.split(",");
				for (int i = 0; i < headersRequested.length; i++) {
					String headerRequested = headersRequested[i].trim();
					if (!containsIgnoreCase(allowedHeaders,headerRequested)) throw new RuntimeException("Header not allowed "+headersRequested[i]);
				}
			}
			// Echoes a listed origin back, and answers any other accepted origin with "*". Only
			// the echoed form also gets Allow-Credentials, since browsers refuse credentials with
			// a wildcard origin.
			response.addHeader("Access-Control-Allow-Origin", listedOrigin ? origin : "*");
			response.addHeader("Access-Control-Allow-Methods", joinValues(allowedMethods));
			response.addHeader("Access-Control-Expose-Headers", joinValues(exposedHeaders));
			response.addHeader("Access-Control-Allow-Headers", joinValues(allowedHeaders));
			response.addHeader("Access-Control-Max-Age", "600"); // cache this result for 10 minutes
			if (listedOrigin)
				response.addHeader("Access-Control-Allow-Credentials", "true");
		} else {
			log("CORS not allowed for origin "+origin);
		}
	}

	public BaseServlet(Properties properties) {
		super();
		this.properties = properties;
	}

	public BaseServlet() {
		super();
	}

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		BoolParser.setLenient(true);
		// Must be created before configure runs, because the catch block below sends configure
		// errors to it.
		this.serverContext = new MessageCollector(this.logName);
		try {
			this.configure(servletConfig);
		} catch (Exception e) {
			// Outside hosted mode, startup continues after a configure failure, so the CORS
			// origins below are still read.
			this.serverContext.handleError(new InitException(e.getMessage()));
                        if (isHosted())
                                throw new ServletException("ERROR starting "+getServletName()+". Please see log files for details");
		}

		// collect allowed origins
		Properties props = getProperties();
		// Reads "corsorigin", then "corsorigin1", "corsorigin2" and so on, stopping at the first
		// missing number. With corsorigin1 and corsorigin3 set, only corsorigin1 is used.
		final String origin = "corsorigin";
		if (props.containsKey(origin))
			this.allowedOrigins.add(props.get(origin));
		int i = 1;
		for (String key = origin+i; props.containsKey(key); key = origin+i) {
			this.allowedOrigins.add(props.get(key));
			i++;
		}
		this.corsEnabled = !allowedOrigins.isEmpty();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// Closes the resources registered under this servlet's log name, if any exist.
		ResourceRegistry rr = ResourceRegistry.lookup(this.logName);
		if (rr != null)
			rr.close();
	}

	protected final File getWorkingFile(ServletContext context, String workingPath, ServerControl serverControl) throws InitException {
		try {
			// Passes the working path for both path arguments. A failure is logged and rethrown as
			// InitException.
			return ServletPaths.createServletWorkingDirectory(context, workingPath, workingPath, serverControl.getLogger(true), jiLogManager.isTrace(21));
		} catch (WorkingDirectoryException e) {
			jiLogManager.handleException(this.logName, e);
			throw new InitException(e);
		}
	}

	protected abstract String getBuildVersion();

	/**
	 * simple information page about the servlet
	 */
	@Override
	public String getServletInfo() {
		// In hosted mode this builds an h3 fragment; otherwise it builds a full HTML page. The
		// extra info paragraph is appended at the very end in both cases.
		StringBuffer b = new StringBuffer();
		if (isHosted())
			b.append("<h3>");
		else
			b.append("<!DOCTYPE html>").append("<html><body>").append("<h1>");
		b.append(getServerLicenseName());
		if (isHosted())
			b.append(" (hosted) ");
		else
			b.append(" ");
		// Picks the status text in order: connected gives "unlicensed", running gives a startup
		// error with the collector's version, and anything else gives "available".
		if (this.serverContext.isConnected())
			b.append(" unlicensed. ");
		else if (this.serverContext.isRunning())
			b.append(" server startup error: ").append(this.serverContext.getVersion());
		else
			b.append(" available.  ");
		if (getBuildVersion() != null)
			b.append("<br/>Build version:  ").append(getBuildVersion());
		if (isHosted())
			b.append("</h3>");
		else
			b.append("</h1></body></html>");
		b.append("<p>").append(getExtraInfo()).append("</p>");
		return b.toString();
	}

	protected String getExtraInfo() {
		return "";
	}

	protected void logConfigError(String msg) {
		log("CONFIG ERROR: " + msg);
	}

	/**
	 * sends an error back to the client
	 * 
	 * @param request
	 * @param response
	 * @param msg
	 * @throws ServletException
	 */
	public final void sendError2(HttpServletRequest request, HttpServletResponse response, String msg, Exception cause, String language) throws ServletException {
		// Passes badMsg as false, so only the headers and status are set and no body is written.
		writeErrorResponse(request, response, msg, false, false, cause, language);
	}

	/**
	 * Sends the error in the X-Error header with status 200 and optionally writes it as the body.
	 * @param request HttpServletRequest with details of request being serviced
	 * @param response HttpServletResponse response for error message
	 * @param msg error message text
	 * @throws ServletException the body could not be written
	 */
	public final void writeErrorResponse(HttpServletRequest request, 
			HttpServletResponse response, String msg, boolean badMsg, boolean sendDocument, Exception cause, String language) throws ServletException {
		response.setHeader("Content-Type", "text/html");
		response.addHeader("Cache-Control", "no-cache");
		String msgText = null;
		
		// A null or empty message becomes "Unknown", so the text sent is "Error: Unknown".
		if (msg == null || msg.length() == 0) {
			msg = "Unknown";
		}
		msgText = "Error: " + msg;
		// For an InitException, the text is replaced by a localized message built from its error
		// code and args, in "en" when no language is given. If the lookup fails, the "Error: msg"
		// text is kept.
		if (cause instanceof InitException) {
			try {
				if (language == null) {
					language = "en";
				}
				msgText = ServerSupport.getMessageOrThrow(((InitException)cause).getErrorCode(),
						((InitException)cause).getArgs(),
						language, this.logName);
			} catch (Exception e) {
				// never mind, just use the standard message
			}
		}
		try {
			// If the message cannot be encoded for the header, a fixed placeholder is sent
			// instead. The X-Error header is always present.
			response.addHeader("X-Error", HeaderEncoder.encode(msgText));
		} catch (Throwable e) {
			response.addHeader("X-Error", "Unsendable error message");
			if(jiLogManager.isTrace(24))
				this.log("Unable to generate client error message");
		}
		if(jiLogManager.isTrace(24))
			this.log("Sending error "+msgText+" to client "+request.getRemoteAddr());
		if(jiLogManager.isTrace(24))
			System.out.println("Sending error "+msgText+" to client "+request.getRemoteAddr());
		// The status is 200 even for errors, so clients must look at X-Error to spot a failure.
		response.setStatus(HttpServletResponse.SC_OK);
		// A body is written only when badMsg is true. sendDocument then turns each newline into
		// <br> and wraps the text in html tags. getBytes uses the platform default charset.
		if (badMsg) {
			if (sendDocument) {
				final String  HTML_NEW_LINE = "<br>";
				msgText = TextUtil.replace(msgText,"\n",HTML_NEW_LINE);
				msgText = "<html><body>" + msgText + "</body></html>";
			}
			try {
				response.getOutputStream().write(msgText.getBytes());
			} catch (IOException e) {
				throw new ServletException(e);
			}
		}
	}
}
