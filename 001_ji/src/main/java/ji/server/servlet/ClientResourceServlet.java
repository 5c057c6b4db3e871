package ji.server.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import app.font.FontFilters;
import ji.http.HttpDates;
import ji.io.SizedInputStream;
import ji.io.StreamUtils;
import ji.net.multipart.MimeTypes;
import ji.res.Localization;
import ji.res.LocalizationFactory;
import ji.res.MessageLookup;
import ji.res.LicenseChecker;
import ji.server.util.RequestLogger;
import ji.server.util.InitException;
import ji.server.util.ServerSupport;
import view.util.ContextUtil;
import view.util.PathUtil;
import view.util.QueryUtil;
import view.util.BoolParser;

import startji.logging.jiLogManager;

/**
 * A servlet that streams client side resources for the jiserver.jar
 *
 * This servlet serves jiserver.jar client side resources begining with the pathinfo: viewone In development mode this servlet also serves resources from other locations configured in the init parameters
 *
 */
public class ClientResourceServlet extends ji.server.servlet.ResourceServlet {
	
	/* resource will be cached by browsers */
	private static long cacheMaxAge = 1471228928L;
	
	/* ordered list of rules used to map resource request paths (used regular expressions) to local resources */
	ArrayList resourceRules = null; 
	
	private static final long serialVersionUID = -606375986120669095L;
	
	private ji.server.servlet.ResourceLoader resourceLoader;

	private String helpPath;
	
	private static Random random = new Random();
	
	/**
	 * Shuts down the resource loader and calls the superclass method.
	 */
	public void destroy() {
		// Null when init failed before the loader was created, so shutdown runs only on a loader
		// that exists.
		if (this.resourceLoader != null) {
			this.resourceLoader.close();
		}

		super.destroy();
	} //end destroy()
	/**
	 * Initializes the servlet.
	 *
	 * @param config ServletConfig
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException {
		
		super.init(config);
		
		String ajaxLocation = config.getInitParameter("jiserverLocation");  
		String loggerLocation = config.getInitParameter("loggerLocation");
		String helpLocation = config.getInitParameter("helpLocation");
		

		/* initialize resource rules */
		resourceRules = new ArrayList();

		java.io.File clientResources = null;
		String ajaxResources = null;
		String loggerResources = null;
		String helpResources = null;
		
		// The configured locations are consulted only in development mode. Otherwise all three
		// fall back to the built-in paths below.
		if(super.developmentMode) {
			/* find the location of ajax resources */
			if(ajaxLocation != null) {
				clientResources = new java.io.File(PathUtil.resolvePath(ajaxLocation, false));
				// A resolved path that is not an existing directory is retried relative to
				// catalina.base, which defaults to the working directory, before init fails.
				if(!clientResources.exists() || !clientResources.isDirectory()) {
					
					String catBase = System.getProperty("catalina.base", ".");
					clientResources = new java.io.File(catBase, ajaxLocation);
					/* if this doesn't exist, generate an exception on viewone_ajax's path specifically */ 
				  if (! clientResources.exists() || ! clientResources.isDirectory() ) {
						throw new ServletException("Ajax Path does not exist at " + ajaxLocation + " (" + clientResources.getAbsolutePath() +").");
				  }
				} 
				// Each location names a parent directory, and the files are served from a fixed
				// subdirectory of it.
				ajaxResources = clientResources.getAbsolutePath()+"/viewone_ajax";
			}
			
			if(loggerLocation != null) {
				clientResources = new java.io.File( PathUtil.resolvePath(loggerLocation, false) );
				if(!clientResources.exists() || !clientResources.isDirectory()) {
				  throw new ServletException("Logger path does not exist");
				} 
				loggerResources = clientResources.getAbsolutePath()+"/jslogger";
			}
			
			if(helpLocation != null){
				clientResources = new java.io.File( PathUtil.resolvePath(helpLocation, false) );
				if(!clientResources.exists() || !clientResources.isDirectory()) {
				  throw new ServletException("Help path does not exist: " + helpLocation);
				} 
				helpResources = clientResources.getAbsolutePath()+"/viewone_help";
			}
		}
		
		// A null value here means development mode is off or the init parameter was absent.
		if (ajaxResources == null){   // default to viewone_ajax embedded in the JAR
			ajaxResources = "ji/server/viewone_ajax";
		}
		if (loggerResources == null){  // default to the JS logger embedded in the JAR
			loggerResources = "ji/server/jslogger";
		}
		if (helpResources == null){
			helpResources = "ji/server/help/viewone_help";
		}
		
		// serveHelp opens helpheader.html and the help pages from this path directly, not through
		// the rules.
		this.helpPath = helpResources;
		
		/*setup resource rules */
		
		this.resourceRules.add(new ResourceRule("viewone", "[/]?viewone.cache.js", ajaxResources+"/"+"viewone_ajax.nocache.js", null, true, null));
		// Rules are tried in the order they are added. The cache.js and hosted.html rules are
		// terminal: their match ends the scan, so no later catch-all rule is queued as a fallback.
		this.resourceRules.add(new ResourceRule("logger", "[/]?jslogger.cache.js", loggerResources+"/"+"jslogger.nocache.js", null, true, null));
		
		// Both hosted.html rules match the same path. The viewone_ajax or jslogger query
		// parameter, with the value the rule lists, picks which copy is served. Without a query
		// string neither rule matches, and the request falls through to the catch-all rules.
		this.resourceRules.add(new ResourceRule("ajax_hosted", "[/]?hosted\\.html", ajaxResources+"/"+"hosted.html", new String[][]{{"viewone_ajax",""}}, true, null));
		this.resourceRules.add(new ResourceRule("logger_hosted", "[/]?hosted\\.html", loggerResources+"/"+"hosted.html", new String[][]{{"jslogger",""}}, true, null));		
		
		// $2 is the part after an optional leading slash and images/. For example, images/a.png
		// becomes resourceLocation/a.png.
		this.resourceRules.add(new ResourceRule("images", "([/]?images/)(.+\\.(png|gif))", super.resourceLocation+"/$2", null, false, null));
		/* json resources */
		this.resourceRules.add(new ResourceRule("json", "([/]?)(.+\\.(json))", super.resourceLocation+"/$2", null, false, null));
		
		/* source maps */
		this.resourceRules.add(new ResourceRule("images", "([/]?)(.+\\.(map|map\\.png))", super.resourceLocation+"/$2", null, false, null));
		
		// Matches only the exact name LICENSE, ignoring case. The fixed text/plain type is used
		// because the target file has no extension to look a type up from.
		this.resourceRules.add(new ResourceRule("license", "^LICENSE$", super.resourceLocation+"/META-INF/EXTLICENSE", null, false, "text/plain"));
		
		/* add default rules (client files) and help */
		this.resourceRules.add(new ResourceRule("ajax_root", "[/]?(.*)", ajaxResources+"/$1", null, false, null));
    // Both catch-all rules match any path, so a request can yield an ajax and a logger candidate.
    // serveResources sends the first one that opens and skips the rest.
    this.resourceRules.add(new ResourceRule("logger_root", "[/]?(.*)", loggerResources+"/$1", null, false, null));
    // This rule is listed after the catch-alls, so for help/x the ajax and logger candidates are
    // tried before this one.
    this.resourceRules.add(new ResourceRule("help", "help/(.*)$", helpResources+"/$1", null, false, null));
		
		try {
			File extractDir = null;
			// Outside development mode the bundled resources are extracted first, and the loader
			// is given that directory. In development mode extractDir stays null.
			if (!super.developmentMode) {
				extractDir = ServerSupport.extractResources(this,
							true, logName, getClass().getClassLoader(), ContextUtil.current());
			}
			this.resourceLoader = new ji.server.servlet.ResourceLoader(logName, extractDir, this);	
		} catch (InitException e) {
			throw new ServletException("Unable to start: " + e.getMessage());
		}
	} //end init()
	
	
	/**
	 * Sets 304 only when the v parameter equals the current version. Otherwise the default status
	 * stands, and no body is written either way.
	 */
	protected void doHead(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		this.applyCorsHeaders(request, response, false);
		final String version = request.getParameter("v");
		if (LicenseChecker.getVersion(this.logName, true).equals(version)) {
			response.setStatus(304);
		}
	}
	
	
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		final String op = request.getParameter("resourceop");
		if ((op != null) && "progress".equalsIgnoreCase(op)) {
			this.applyCorsHeaders(request, response, false);
			// Starting at 100 means a session with no progress entries reports 100.
			float p = 100;  // lowest progress of the resources being sent in this session
			// getSession() creates a session if none exists yet.
			final HttpSession httpSession = request.getSession();
			final Enumeration attrs = httpSession.getAttributeNames();
			while (attrs.hasMoreElements()) {
				final Object key = attrs.nextElement();
				if ((key != null) && key.toString().startsWith("ResourceProgress-")) {
					final Object res = httpSession.getAttribute(key.toString());
					// Attributes under the prefix that are not numbers are ignored.
					if (res instanceof Number) {
						p = Math.min(((Number) res).floatValue(), p);
					}
				}
			}
			response.getOutputStream().print(p);
		} else {
			// Handle "If-Modified-Since"
			final String ifModifiedSinceString = request.getHeader("If-Modified-Since");
			if (ifModifiedSinceString != null) {
				try {
					final Date ifModifiedSince = HttpDates.parse(ifModifiedSinceString);
					// A 304 is sent when the build timestamp, in whole seconds, is not later than
					// the client's date. An unparseable header is logged, and the resource is served
					// in full.
					if (this.setupLogFile() / 1000 <= ifModifiedSince.getTime() / 1000) {
						response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						return;
					}
				} catch (final ParseException e) {
					// invalid date header
					jiLogManager.handleException(this.logName, e);
				}
			}
			doPost(request, response);
		}
	}
	
	
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		this.applyCorsHeaders(request, response, false);
		
		
		/* dump the contents of this request */
		if(jiLogManager.isTrace(24)) {
			RequestLogger.logDefault(request, this);
		}

		String pathInfoVal = request.getPathInfo();
		
		/* send the version if nothing is requested */
		if(request.getParameterMap().size() == 0 && pathInfoVal == null) {
			response.addHeader("X-Server-Version", LicenseChecker.getVersion(this.logName, true));
			new PrintWriter(response.getOutputStream(), true).println(this.getServletInfo());
			return;
		}
		
		
		if (request.getParameter("language") != null) {
			serveTranslation(request, response);
		} else if (request.getParameter("comms") != null) {
			writeTestPage(response);
		} else if (request.getParameter("help") != null) {
			serveHelp(request, response);
		} else {
			// NeedsUpdating stays set in the session while serveResources runs, which makes
			// sendResource stream with progress tracking. It is removed once serveResources
			// returns normally.
			boolean needsUpdating = "viewone.cache.js".equalsIgnoreCase(request.getParameter("file"));
			if (needsUpdating) {
				request.getSession(true).setAttribute("NeedsUpdating", Boolean.TRUE);
			}
			serveResources(request, response);
			if (needsUpdating) {
				request.getSession(true).removeAttribute("NeedsUpdating");
			}
		}
		
	} // end doPost()

	/**
	 * serve client-side resources to the caller

	 */
	private void serveResources(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		
		// Candidates are tried in rule order, and the first one sendResource reports as sent ends
		// the loop. A null list goes straight to the 404.
		final boolean trace = jiLogManager.isTrace(24);
		
		final ArrayList matchedResources = this.matchResourceRules(request);
		boolean done = false;
		if(matchedResources != null) {
			for(int i = 0; i < matchedResources.size() && !done; i++) {
				final boolean rval = this.sendResource(request, response, (MatchedResource) matchedResources.get(i));
				if(rval) {
					done = true;
				}
				else if(trace) {
					this.log("Resource not found: "+matchedResources.get(i));
				}
			}
		}

		/* if nothing was served, send a 404 */
		if(!done) {
			if(trace) {
				this.log("Resource requested could not be found");
			}
			
			// sendError is skipped when a failed candidate already committed part of a response.
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		
	} //end serveResources()
	
	private void writeTestPage(final HttpServletResponse response) throws IOException {
		final PrintWriter w = new PrintWriter(response.getOutputStream(), true);
		w.println("<html><body>");
		for (int i = 0; i < 256; i++) {
			w.print(' ');
		}
		w.println();

		w.flush();
		
		for (int i = 0; i < 100; i++) {
			w.println("<p>message number " + i + "</p>");
			w.flush();
			try {
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		w.println("</body></html>");
	}
	
	/**
	 * Reads message numbers, one per line, from logTranslation.txt and writes each one's
	 * translated text as XML. Lines that do not parse as an int, a line reading -1, and numbers
	 * with no translation are all skipped.
	 */
	private void serveTranslation(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
		final String lang = request.getParameter("language");
		try {
			final Localization loc = LocalizationFactory.load(this.getLogName(), lang, false);
			if (loc != null) {
				/*
				 * Get the resource stream to read from - if running in dev mode, get the file system file, else attempt to retreive the WAR file resource.
				 */
				final File resourceFile = null;
				InputStream resourceStream = null;

				final String asset = "resources/logTranslation/logTranslation.txt";
				// The asset is located through the same rules as client requests, with no query,
				// and the first candidate is used.
				final ArrayList matchedResources = this.findResources(asset, null);
				if ((matchedResources != null) && (matchedResources.size() > 0)) {
					final String path = ((MatchedResource) matchedResources.get(0)).resourcePath;
					resourceStream = this.resourceLoader.openResourceStream(path, response.getBufferSize(), super.developmentMode);
					if (resourceStream == null) {
							throw new IOException("Unable to locate resource " + path);
					}
				}
				
				// When no rule matches, nothing is written and no error is sent.
				if (resourceStream != null) {
					try {
						/*
						 * Then write the translated message for each message number in the file/stream.
						 */
						final BufferedReader r = new BufferedReader(new InputStreamReader(resourceStream));
						
						/* Set the response mime type to something valid. */
						response.setContentType("text/xml; charset=UTF-8");
						final PrintWriter w = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
						w.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
						// The language code comes from the request and the text from the lookup,
						// and both are escaped before going into the XML.
						w.println("<translation language=\"" + BoolParser.escapeXml(lang) + "\">");
						String l;
						while ((l = r.readLine()) != null) {
							int msg = -1;
							try {
								msg = Integer.valueOf(l).intValue();
							} catch (final Exception e) {
								// ignore - not interpretable as int
							}
							if (msg != -1) {
								final String txt = MessageLookup.lookup(msg, this.getLogName(), loc);
								if (txt != null) {
									w.println("<message int=\"" + msg + "\">" + BoolParser.escapeXml(txt) + "</message>");
								}
							}
						}
						StreamUtils.closeQuietly(r);
						w.println("</translation>");
						w.flush();
					} finally {
						if (resourceStream != null) {
							try {
								resourceStream.close();
							} catch (final Exception e) {
								// Ignore - close quietly
							}
						}
					}
				}

			} else {
				if (jiLogManager.isTrace(24)) {
					this.log("Repository Message file could not be found: " + lang);
				}
				this.sendError2(request, response, "Unable to find localization for " + lang, null, lang);
			}
		} catch (final Exception e) {
			// Any failure, including an IOException for a path that cannot be opened, becomes an
			// error response naming the language.
			this.log("Unable to find localization for " + lang, e);
			this.sendError2(request, response, "Unable to find localization for " + lang, e, lang);	
		}
	}
	
	/**
	 * Writes helpheader.html, then an inline script assigning helpFlags, then lang/help.html. Both
	 * files are opened with the third argument set to true.
	 */
	private void serveHelp(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final String lang = request.getParameter("lang");
		final ServletOutputStream out = response.getOutputStream();
		InputStream helpStream = null;
		InputStream headerStream = null;
		try {
			response.setContentType("text/html");
			headerStream = this.resourceLoader.openResourceStream(this.helpPath + "/helpheader.html", response.getBufferSize(), true);
			// A lang containing a .. segment leaves helpStream null, so the fallback page is
			// written instead.
			if (!hasParentSegment(lang)) {
				helpStream = this.resourceLoader.openResourceStream(this.helpPath + "/" + lang + "/help.html", response.getBufferSize(), true);
			}
			if ((headerStream != null) && (helpStream != null)) {
				StreamUtils.copyStream(headerStream, out, response.getBufferSize());
				
				out.print("<script type=\"text/javascript\"> var helpFlags = '");
				
				// Whatever this include writes ends up between the quotes of the helpFlags string
				// literal.
				this.includeResource(request, response, this.getCleanRequestPath(request));
				
				out.println("';</script>");
				
				StreamUtils.copyStream(helpStream, out, response.getBufferSize());
			} else {
				out.println("<html><body><h2>Unable to locate help</h2></body></html>");
			}
		} catch (final IOException e) {
			// IO failures are only logged. Anything already written stays as the response.
			jiLogManager.handleException(this.logName, e);
		} finally {
			StreamUtils.closeQuietly(headerStream);
			StreamUtils.closeQuietly(helpStream);
		}
	}
	
	/** 
	 * Internal method that attempts to match the requested resource to the appropriate rule in resourceRules.
	 * @param request
	 * @return
	 */
	private ArrayList matchResourceRules(final HttpServletRequest request) {
		String requestedResource = request.getPathInfo();
		String requestedQuery = request.getQueryString();
		
		if(jiLogManager.isTrace(24) || jiLogManager.isTrace(24)) {
			String originalResource = request.getServletPath();
			if(requestedResource != null) {
				originalResource += requestedResource;
			}
			if(requestedQuery != null) {
				originalResource += "?" + requestedQuery;
			}
			/* log the requested resource */
			this.log("Original Requested Resource: " + originalResource);
		
		}
		
		/* will search resource rules for match */
		String resourcePath = null; 
		
		String versionPart = null;
		
		/* the file parameter of the query overrides the requested path */ 
		if(requestedQuery != null) {
			// The raw query is wrapped in a dummy URL so QueryUtil.getParameter can read
			// parameters from it.
			final String queryUrl = "http://dummy?"+requestedQuery;
			String file = QueryUtil.getParameter(queryUrl, "file");
			// A file parameter replaces the path info. For example, ?file=viewone.cache.js selects
			// the viewone rule whatever the path is.
			if(file != null) {
				requestedResource = file;
			}
			versionPart = QueryUtil.getParameter(queryUrl, "v");
		}
		// When getVersion yields a value, the request's v must equal it exactly. A missing v then
		// also returns null.
		String version = LicenseChecker.getVersion(versionPart, true);
		if (version != null) {
			if (versionPart == null || !versionPart.equals(version)) {
				return null;
			}
		}
		if(requestedResource != null) {
			/* remove trailing slashes */
			if(requestedResource.endsWith("/")) {
				// Only one trailing slash is removed.
				requestedResource = requestedResource.substring(0, requestedResource.length() - 1);
			}
			int idx = requestedResource.indexOf('?');
			if (idx != -1) {
				// Text after a ? inside the path is appended to the query, so parameter-based
				// rules can still see it.
				requestedQuery += "&" + requestedResource.substring(idx + 1);
				requestedResource = requestedResource.substring(0, idx);
			}
			// This check runs after the file parameter has replaced the path. A .. segment is
			// refused whether it came from the path info or from the file parameter.
			if (hasParentSegment(requestedResource)) {
				return null;
			}
		}

		/* attempt to find the relevent resource */
		ArrayList matchedResources = this.findResources(requestedResource, requestedQuery);

		return matchedResources;
	} //end matchResourceRules()
	/**
	 * Collects a candidate for every matching rule, in rule order, and stops after the first
	 * terminal match. It returns null, not an empty list, when nothing matches or the path is
	 * null.
	 */
	private ArrayList findResources(final String requestedResource, final String requestedQuery) {
		String resourcePath;
		if(jiLogManager.isTrace(19) || jiLogManager.isTrace(24)) {
			this.log("Looking for: path="+requestedResource+"; query="+requestedQuery);
		}
		ArrayList matchedResources = null;
		resourcePath = null;
		if(requestedResource != null) {
			for(final Iterator it = this.resourceRules.iterator(); it.hasNext();) {
				ResourceRule rule = (ResourceRule) it.next();
				if(rule.matchesRequest(requestedResource, requestedQuery)) {
					/* check to see if there is a substitution rule */
					MatchedResource currentResourcePath = rule.rewritePath(requestedResource);
					if(matchedResources == null) {
						matchedResources = new ArrayList();
					}
					matchedResources.add(currentResourcePath);
					
					if(jiLogManager.isTrace(24)) {
						this.log("Found resource path: "+requestedResource);
					}
					
					if(rule.isTerminal()) {
						break;
					}
				}
			}
		}
		return matchedResources;
	}
	
	/**
	 * sends an resource to the client. Returns true if the resource could be sent (i.e., it was found and not null) and false if anything else.  
	 * @param request
	 * @param response
	 * @param resourcePath
	 * @return
	 */
	private boolean sendResource(final HttpServletRequest request, final HttpServletResponse response, final MatchedResource resourcePath) {
		// A null candidate counts as not sent, so the caller moves on to the next one.
		if(resourcePath == null) {
			return false;
		}
		
		try {
			// Any resolved path containing alert.js is answered with a fixed script instead of
			// being read from the loader.
			if (resourcePath.resourcePath.indexOf("alert.js") > -1) {
				final PrintWriter w = new PrintWriter(response.getOutputStream(), true);
				w.println("alert('hello');");
				return true;
			}
			// Paths containing /help/ are opened with this flag set, just as they would be in
			// development mode.
			final InputStream resourceStream = this.resourceLoader.openResourceStream(resourcePath.resourcePath, response.getBufferSize(), super.developmentMode || resourcePath.resourcePath.indexOf("/help/") != -1);
			if (resourceStream == null) {
				return false;
			}
			
			InputStream sendStream = resourceStream;
			try {
				
				// check for map stream
				final String ext = MimeTypes.getFileExtension(resourcePath.resourcePath);
				// For .map files the Accept header can ask for the content to be passed through
				// the font filters as XML or as text.
				if (ext != null && "map".equals(ext)) {
					final String accept = request.getHeader("Accept");
					if (accept != null) {
						if (accept.indexOf("text/xml;font") > -1) {
							sendStream = this.toXmlStream(sendStream);
						} else if (accept.indexOf("text/plain;font") > -1) {
							sendStream = this.toTextStream(sendStream);
						}	
					}
				} 
				// check if there's a size for the stream
				long sendStreamSize = -1;
				// sized streams report their length
				if (sendStream instanceof SizedInputStream) {
					// A negative length from a SizedInputStream means unknown. A file delegate's
					// channel size is used instead.
					sendStreamSize = ((SizedInputStream) sendStream).getLength();
					final InputStream delegate = ((SizedInputStream) sendStream).getDelegate();
					if (sendStreamSize < 0) {
						if (delegate instanceof FileInputStream) {
							sendStreamSize = ((FileInputStream) delegate).getChannel().size();
						}
					}

				} else {
					
					// check for file, then we can use the file size
					if (sendStreamSize < 0 && sendStream instanceof FileInputStream) {
						sendStreamSize = ((FileInputStream) sendStream).getChannel().size();
					} 
				}
				
				
				// A type fixed by the rule, as for LICENSE, takes precedence over the lookup by
				// extension.
				String minetype = resourcePath.contentType;
				
				/* the resource path may have explicitly defined the mimetype we should use.  
				 * but if not, then fallback to looking up the mimetype based on the file extension */
				if(minetype == null) {
					minetype = MimeTypes.getContentType(resourcePath.resourcePath);
				}
				
				response.setContentType(minetype);
				
				response.setDateHeader("Last-Modified", this.setupLogFile());
				response.setHeader("Cache-Control", "public");			
				response.setDateHeader("Expires", System.currentTimeMillis()+cacheMaxAge);
				
				String header = "";
				/* 
				 * When sending ajax resources, we tell it what the server version is.
				 */
				if(resourcePath.resourcePath.toLowerCase(Locale.ENGLISH).indexOf("viewone_ajax.nocache.js") > -1) {
					// This prefix is sent ahead of the file body, so its bytes count toward the
					// content length computed below.
					header += "var com_viewone_version = " + 
						"\"" + LicenseChecker.getLicenseVersion("jiResourceServlet", true) + "\";\n";
				}
				
				/* header is copied to resource */
				
				final ByteArrayInputStream fileInfo = new ByteArrayInputStream(header.getBytes("UTF-8"));

				if(jiLogManager.isTrace(24)) {
					this.log("Sending file "+resourcePath+" to client");
				}
				
				// Header bytes are added to the file length. For example, a 1000-byte file with a
				// 30-byte version prefix gives 1030.
				final long totalSize = sendStreamSize + fileInfo.available();
				
				// set the content length when the size of the resource is known
				if (sendStreamSize > 0) {
					// setContentLength takes an int, so the long value is also set as a header
					// string.
					response.setContentLength( (int) totalSize );
					response.setHeader("Content-Length", Long.toString(totalSize));
				}				

				
				
				if(fileInfo.available() > 0) {
					// The prefix is chained only when it is non-empty, so other resources are
					// streamed unwrapped.
					sendStream = new SequenceInputStream(fileInfo, sendStream);
				}
				
				final HttpSession s = request.getSession();
				// Progress is tracked only while doPost has set NeedsUpdating, which happens when
				// the file parameter is viewone.cache.js.
				if ((s != null) && Boolean.TRUE.equals(s.getAttribute("NeedsUpdating"))) {
					this.streamWithProgress(response, sendStream, s, totalSize);
				} else {
					StreamUtils.copyStream(sendStream, response.getOutputStream(), response.getBufferSize(), true);
				}
				
				
			} finally {
				// SequenceInputStream.close closes the streams it still holds, so the resource
				// stream is closed through the wrapper as well.
				if(sendStream != null) {
					try {
						sendStream.close();
					} catch(Exception e) {}
				}
			}
			
			if (jiLogManager.isTrace(24)) {
				this.log("Finished sending file "+resourcePath+" to client");
			}
			return true;
		} catch (final IOException e) {
			this.log("An error occurred streaming file from jiserver.jar", e);
		}
		
		return false;
	}
	
	/**
	 * Splits on both / and \ so a .. segment is found with either separator. Names such as a..b
	 * are not segments and pass. A null path counts as having none.
	 */
	private static boolean hasParentSegment(final String path) {
		if (path == null) {
			return false;
		}
		final String[] segments = path.split("[/\\\\]");
		for (int i = 0; i < segments.length; i++) {
			if ("..".equals(segments[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 16 characters drawn from a 62-character alphabet keep concurrent transfers in one session
	 * under separate attribute keys.
	 */
	private static String generateProgressKey() {
		final char[] chars = new char[16];
		for (int i = 0; i < chars.length; i++) {
			final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
			chars[i] = alphabet.charAt(random.nextInt(alphabet.length()));
		}
		return new String(chars);
	}
	
	/**
	 * Copies a resource stream to the response while recording the
	 * progress in the session.
	 */
	private void streamWithProgress(final ServletResponse response, final InputStream inputStream, final HttpSession session, final float lengthF) throws IOException {
		
		// Each transfer gets its own key, and doGet reports the minimum over all keys with this
		// prefix in the session.
		final String key = "ResourceProgress-" + generateProgressKey();
		int noBytes = 4096;
		byte[] buffer = new byte[noBytes];

		long bytesWritten = 0;
		int count;

		// Continuously read and write
		long start;
		
		final int maxBuffSize = response.getBufferSize();
		final ServletOutputStream out = response.getOutputStream();
		
		// Each chunk is flushed before its progress is recorded, so the stored value never runs
		// ahead of what was sent.
		try {
			while ((count = inputStream.read(buffer)) != -1) {
				bytesWritten += count;
				start = System.currentTimeMillis();
				out.write(buffer, 0, count);
				response.flushBuffer();
				final float percentOfBytesWritten = bytesWritten * 100 / lengthF;
				session.setAttribute(key, new Float(percentOfBytesWritten));

				// A chunk written in under 100 ms grows the buffer tenfold, capped at the response
				// buffer size. With a 65536-byte buffer, 4096 becomes 40960 and then 65536.
				if (System.currentTimeMillis() < start + 100) {
					// Less than .1 second to write the bytes,
					// need more time for the progress update.
					
					noBytes = Math.min(noBytes * 10, maxBuffSize); // 10x increase of noBytes.
					
					// Create a new buffer
					if (noBytes != buffer.length) {
						// The array is reallocated only when the size changes, so once the cap is
						// reached the same buffer is reused.
						buffer = new byte[noBytes];
					}
				}
			}
		} finally {
			// Written once the transfer ends, so a finished transfer no longer holds the minimum
			// in the progress report.
			session.setAttribute(key, new Float(100));
		}
	}
	private InputStream toXmlStream(final InputStream copyStream) {
		return new FontFilters.XmlFilterStream(copyStream);
	}
	private InputStream toTextStream(final InputStream copyStream) {
		return new FontFilters.TextFilterStream(copyStream);
	}
	/**
	 * Returns a name to use elsewhere within this server related to the licensing check.
	 * @return a name to use elsewhere within this server
	 */
	protected String getServerLicenseName() {
		return "Resources Service";
	}
	
	/**
	 * The local resource path a request was rewritten to, with an optional content type.   
	 * 
	 */
	private class MatchedResource {
		/**
		 * A null contentType means the type is looked up from the path extension when the resource
		 * is sent.
		 */
		String resourcePath;
		String contentType;

		public MatchedResource(String resourcePath, String contentType) {
			this.resourcePath = resourcePath;
			this.contentType = contentType;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return this.resourcePath + ": "+this.contentType;
		}

	} // end MatchedResource
	
	
	/**
	 * An object used to hold information to re-write a request information if a given resource to a different local resource.   
	 * 
	 */
	private class ResourceRule {
		/** name used when dumping debug information about what rule matched */
		private String name;

		/** they pattern being looked for in the request */
		private Pattern pattern = null;

		/** replacement pattern */
		private String replacement;

		/** contains parameters in the query string that are used to determine if the rule should be applied */
		private String[][] params; //key, value

		/** indiciate whether rule matching is terminal; so if something matches it, additional matches are not included */ 
		private boolean terminal;
		
		/** the string that specifies the internet minetype of the resource */
		private String contentType;

		/**
		 * @param pattern
		 * @param replacement
		 */
		private ResourceRule(String name, String pattern, String replacement, String[][] params, boolean terminal, String contentType ) {
			
			this.name = name;
			this.replacement = replacement;
			
			// Matcher.replaceFirst treats backslashes in the replacement as escapes, and the
			// result is used as a slash-separated path. Windows separators are therefore turned
			// into forward slashes.
			this.replacement = this.replacement.replace('\\', '/');
			
			// Matching is case-insensitive, non-ASCII letters included, so VIEWONE.CACHE.JS
			// matches the viewone rule.
			this.pattern = Pattern.compile(pattern,  Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			this.params = params;
			this.terminal = terminal;
			this.contentType = contentType;
		}
		/**
		 * tests weather the request string matches the desired pattern.  
		 * @param request
		 * @param query
		 * @return true if the rule matches the request and false otherwise.
		 */
		private boolean matchesRequest(String request, String query) {
			// matches() requires the whole path to match. Rules with params also need every listed
			// key present with exactly the listed value, and they fail when there is no query at
			// all.
			boolean rval = this.pattern.matcher(request).matches();
			// do we need more convincing?
			if (rval && this.params != null) {
				if (query != null && query.length() > 0) {
					query = "http://dummy?"+query;
					for (int ii = 0; ii < this.params.length; ii++) {
						final String[] kv = this.params[ii];
						final String key = kv[0];
						final String expectedValue = kv[1];
						final String val = QueryUtil.getParameter(query, key);
						if (val == null || ! expectedValue.equals(val)) {
							rval = false;
							// not matching this param...
							break;
						}
					}					
				} else {
					// we expect params but there are none in query
					rval = false;
				}
			}
			return rval;
		}
		/**
		 * Rewrites the request path with the appropriate local resource path.
		 * @param request
		 * @return the request path to a local resource that the request should be resolved to.
		 */
		private MatchedResource rewritePath(String request) {
			final Matcher matcher = this.pattern.matcher(request);
			// The pattern has to match the whole request, so replaceFirst swaps the entire path
			// for the replacement with its groups filled in. For example, help/en/a.html becomes
			// helpResources/en/a.html.
			final String resourcePath = matcher.replaceFirst(this.replacement);
			
			return  new MatchedResource(resourcePath, this.contentType);
		}
		/**
		 * Returns true if a successful match using this rule should mean that the current request is at
		 * an end and additional rules should not check if they match.
		 * @return true if a match is terminal.
		 */
		private boolean isTerminal() {
			return this.terminal;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
				return " [resource converter: "+name+"]";
		}
	} // end ResourceRule
	
} // end ClientResourceServlet
