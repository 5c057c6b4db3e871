/*
 * Fetches repository documents over HTTP for a streamer request. resolveDatasource turns the
 * request into one or more URLs, taken from the context's data source, from the docURLPrototype
 * template expanded with request parameters, or from the request payload. getDocument,
 * getLastModified and isReady each open connections to those URLs through openConnection.
 * openConnection either routes through the servlet context or makes a direct HttpURLConnection
 * that forwards the client's cookies and selected headers and has its response checked. getETag
 * derives a per-user key from the configured session cookies, and createBurner picks the output
 * handler; the options all these paths read are set by initialize, which the constructor calls.
 */
package ji.server.repository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

import ji.document.datasource.DataSource;
import ji.document.datasource.UrlDocumentSource;
import ji.logging.jiLogger;
import ji.server.burner.AttachmentBurn;
import ji.server.burner.BurnResourceStore;
import ji.server.burner.BurntDocHandler;
import ji.server.burner.FileBurntDocHandler;
import ji.server.response.MultipartResponse;
import ji.server.util.RequestLogger;
import ji.server.util.ServerProperties;
import ji.streamer.client.ExtendedRequestContext;
import ji.streamer.client.RequestContext;
import app.streamer.servlet.AbstractStreamerServlet;
import app.streamer.servlet.CookieHttpClient;
import app.streamer.servlet.ResponseChecker;
import app.streamer.servlet.ServletConnection;
import view.util.BoolParser;
import view.util.ConfigStore;
import view.util.QueryUtil;
import view.util.StringUtil;

import startji.logging.jiLogManager;
import startji.util.StringUtils;

/**
 * This class is a document repository that gets
 * a document from a HTTP web server.
 */

public class HttpRepository extends ConfigurableRepository {

	/**
	 * initialize sets this from configuration with a default of true. openHttpConnection may clear
	 * it when a HEAD request returns -1, which then affects all later requests on this instance.
	 */
	private boolean serverSupportsHeadRequest=false;
	/**
	 * Comma-separated cookie names, each optionally with a leading or trailing * wildcard. getETag
	 * reads it, and when it is empty isReady returns true without making any request.
	 */
	private String sessionCookieList;
	private String signInResource;
	private boolean forwardClientHeaders;
	/**
	 * After initialize this holds the configured names wrapped in commas, with spaces removed.
	 */
	private String forwardClientHeadersList;
	private String docTitleParam;
	/**
	 * Class whose decodeLabel(String) decodeTitle calls; null when no decoder is configured.
	 */
	private Class docTitleDecoderClass;

	private ServletContext servletContext;
	// when true and a servlet context is available, documents are fetched through the servlet context
	private boolean useServletContext=true;
	
    /**
     * Creates a HttpRepository instance and initializes it from the given configuration.
     */

	public HttpRepository(String name, ConfigStore cstore, ServletContext servletContext, jiLogger logger) throws Exception {
		super(name);
		this.servletContext = servletContext;
		// Calls the overridden initialize, so servletContext must already be assigned because
		// initialize resolves finalimagepath against it.
		initialize(cstore, logger);
	}
	
	/**
	 * Reads the HTTP repository configuration.
	 */
	@Override
	public void initialize(ConfigStore cstore, jiLogger logger) throws Exception {
	
		// The superclass runs first because it sets the logger, URL template and uniqueIdentified,
		// which the code below and later log calls rely on.
		super.initialize(cstore, logger);
		
		signInResource = ServerProperties.getString(cstore, "signInResource", null);
		if (signInResource!=null && signInResource.length()>0) {
			log("signInResource set to "+signInResource);
		} else {
			log("No signInResource specified, extra checks to discover if a user has logged out will not be performed.");
		}
		
		serverSupportsHeadRequest = ServerProperties.getBooleanParam(cstore, "serverSupportsHeadRequestMethod", true);
		if (serverSupportsHeadRequest) {
			log("Server configured as supporting HEAD request method.");
		} else {
			log("Server not configured as supporting HEAD request method, will use GET method.");
		}
		
		forwardClientHeaders = ServerProperties.getBooleanParam(cstore, "forwardClientHeaders", false);
		if (forwardClientHeaders) {
			forwardClientHeadersList = ServerProperties.getString(cstore, "forwardClientHeadersList", "");
			if (StringUtil.isEmptyString(forwardClientHeadersList)) {
				log("No forward client header list (forwardClientHeadersList) specified (no headers will be forwarded)");
			} else {
				log("Headers from the client will be forwarded to the document repository.");
				log("Forward client header list (forwardClientHeadersList): "+forwardClientHeadersList);
				// surround the list with commas and strip all spaces
				forwardClientHeadersList = ","+forwardClientHeadersList+",";
				forwardClientHeadersList = StringUtils.replace(forwardClientHeadersList, " ", "");
			}			
		}
		
		// Defaults to JSESSIONID; an explicitly empty value turns off the cookie-based checks in
		// getETag and isReady.
		sessionCookieList = ServerProperties.getString(cstore, "sessionCookieList", "JSESSIONID");
		if (StringUtil.isEmptyString(sessionCookieList)) {
			log("No cookies configured for session authentication (no HTTP authentication against the repository will be performed)");
		} else if (sessionCookieList=="JSESSIONID") {
			log("No sessionCookieList specified, using default: JSESSIONID");
		} else {
			log("Session cookie list (sessionCookieList): "+sessionCookieList);
		}
		
		useServletContext = ServerProperties.getBooleanParam(cstore, "servletContextConnection", false); 
		log("Using servlet context HTTP: "+useServletContext);
		
		docTitleParam = ServerProperties.getString(cstore, "docTitleParam", "{fromPath}");
	
		String docTitleDecoderClassName = ServerProperties.getString(cstore, "docTitleDecoder", null);
		// The class is loaded and checked here, so a bad decoder fails initialization instead of
		// failing each title lookup; only the return type of decodeLabel is verified.
		if (docTitleDecoderClassName!=null) {
			docTitleDecoderClass = Class.forName(docTitleDecoderClassName);
			Method decodeLabel = docTitleDecoderClass.getMethod("decodeLabel", new Class[]{String.class});
			if (!String.class.equals(decodeLabel.getReturnType())) {
				docTitleDecoderClass = null;
				throw new Exception("Invalid document title decoder class specified. Class must have 'public String decodeLabel(String)' method.");
			}
		}
		
		String lp = ServerProperties.getString(cstore, "finalimagepath", null);
		// The path is resolved against the servlet context and stored as finalimagewebpath, which
		// createBurner reads to choose FileBurntDocHandler.
		if (lp != null) {
			String webPath = ServerProperties.getString(cstore, "finalimagepath", null);
			webPath = AbstractStreamerServlet.resolveContextPath(servletContext, webPath);
			cstore.put("finalimagewebpath", webPath);
		}
	}
	
	/**
	 * Uniquely identified documents are treated as shared; getDocumentUrl passes this flag to the
	 * template expansion.
	 */
	public boolean isShared() { return super.uniqueIdentified;}
	
    /**
     * Returns the requested document of the JI server request.
     * @param jiContext JI server request context
     */
	public RepositoryDocument getDocument(RequestContext jiContext) throws IOException {
		
		boolean trace = jiLogManager.isTrace(24);
		String docId = jiContext.getDocumentId();
		RepositoryDocument document;
		
		try {
			DataSource ds = resolveDatasource(jiContext);
			// A missing source and a source without URLs both fail the request.
			if (ds == null || ds.getUrls() == null) {
				if (trace) logRequest(jiContext, "Could not determine URL");
				throw new IOException("Could not determine URL");
			}
			// request type 1: document made of several URLs
			if(ds.getRequestType() == 1) {
				URL[] urls = ds.getUrls();
				if (trace) {
					logRequest(jiContext, "About to retrieve document from repository using URLs:");
					for (int i=0; urls!=null && i<urls.length; i++) logRequest(jiContext,urls[i].toString());
				}
				document = createMultiUrlDocument(docId, jiContext, urls, this, super.uniqueIdentified);
			} else {
				if (trace) logRequest(jiContext, "About to retrieve document from repository using URL: " + ds.getUrls()[0]);
				document = createUrlDocument(docId, jiContext, ds.getUrls()[0], this, super.uniqueIdentified);
			}
		} catch (IOException ioex) {
			// The failure is logged with the request prefix and rethrown unchanged.
			logRequest(jiContext, "Unable to retrieve document from repository: "+ioex.getMessage());
			throw ioex;
		}
		return document;
	}

    // -------------------------------------------------------
    // Factory methods for document/http repository connection 
    // -------------------------------------------------------
    
	protected RepositoryDocument createUrlDocument(String docId, RequestContext jiContext, URL url, HttpRepository repository, boolean uniqueIdentified)
	throws IOException, AccessControlException {
		// Opens a full connection rather than a HEAD-only one, so the response body is available
		// to the document; the title comes from the URL through getDocumentTitle.
		return new HttpDocument(openConnection(jiContext, url, false), docId, jiContext, url, this, uniqueIdentified, getDocumentTitle(url));
	}

	protected RepositoryDocument createMultiUrlDocument(String docId, RequestContext jiContext, URL[] urls, HttpRepository repository, boolean uniqueIdentified)
	throws IOException, AccessControlException {
		// Only the first URL's connection is opened here, and the title is fixed to "document".
		RepositoryDocument document = new HttpDocument(openConnection(jiContext, urls[0], false), docId, jiContext, urls, this, uniqueIdentified, "document");
		return document;
	}

	protected String getDocumentTitle(URL url) {
		String title = "document";
		if (docTitleParam != null) {
			String t;
			// "docId" uses the whole URL, "{fromPath}" uses the last path segment without its
			// extension, and any other value names a query parameter whose value becomes the
			// title.
			if ("docId".equals(docTitleParam)) {
				t = url.toExternalForm();
			} else if ("{fromPath}".equals(docTitleParam)) {
				// Example: path /files/report.v2.pdf gives "report.v2" because only the last dot
				// is cut; a path ending in /getContent gives "document".
				t = url.getPath();
				int sep = t.lastIndexOf('/');
				if (sep != -1 && t.length() > sep) {
					t = t.substring(sep+1);
					sep = t.lastIndexOf('.');
					if (sep != -1) t = t.substring(0,sep);
				}
				if ("getContent".equals(t)) {
					t = "document";
				}
			} else {	// use the URL query parameter as the document title.
				t = QueryUtil.getQueryParameter(url.toExternalForm(), docTitleParam);
			}
			title = decodeTitle(t);
		}
		return title;
	}
	
	private String decodeTitle(String t) {
		String title = t;
		if (docTitleDecoderClass != null) {
			try {
				Method method = docTitleDecoderClass.getMethod("decodeLabel", new Class[] {String.class});
				Object[] params = new Object[1];
				params[0] = t;
				// The method is invoked with a null target, so decodeLabel is called as a static
				// method; any failure is printed and the undecoded title is returned.
				title = (String) method.invoke(null, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return title;
	}
	
	private DataSource resolveDatasource(RequestContext jiContext) {
		
		boolean trace = jiLogManager.isTrace(24);
		DataSource ds = null;
		// A data source already on the context takes priority. Otherwise the URL template is tried
		// first, and the payload only if the template throws.
		if (jiContext.getDataSource() == null) {
			boolean failed = false;
			try {
				// A MalformedURLException from the template also lands in the IOException handler
				// below, because it is a subclass of IOException.
				URL url = getDocumentUrl(jiContext.getParameters());
				ds = new UrlDocumentSource(null, url, 0);
			} catch (IOException ex) {
				failed = true;
				if (trace) logRequest(jiContext, "Standard method for retrieving URL failed: "+ex.getMessage());
			}
			if (failed) {
				try {
					Object o2fetchObj = jiContext.getPayload();
					if (o2fetchObj!=null) {
						URL[] urls = null;
						String urlStr;
						// An Object[] payload becomes a type 1 multi-URL source. A single entry
						// that fails BoolParser.isValidUrl discards the whole set and leaves ds
						// null.
						if (o2fetchObj instanceof Object[]) {
							if (trace) logRequest(jiContext, "About to retrieve document from repository using multi-URLs");
							urls = new URL[((Object[])o2fetchObj).length];
							for (int i=0; i<urls.length; i++) {
								urlStr = ((Object[])o2fetchObj)[i].toString();
								if (BoolParser.isValidUrl(urlStr)) {
									urls[i] = new URL(urlStr);
								} else {
									urls = null;
									if (trace) logRequest(jiContext, "Invalid URL detected, unable to create repository document");
									break;
								}
							}
							if (urls!=null) {
								ds = new UrlDocumentSource(null, urls, 1);
							}
						} else {
							// A single payload URL becomes a type 0 source and is returned
							// immediately, so it bypasses wrapDataSource.
							urlStr = o2fetchObj.toString();
							if (BoolParser.isValidUrl(urlStr)) {
								URL url = new URL(urlStr);
								ds = new UrlDocumentSource(null, url, 0);
								// returned as is, without wrapping
								return ds;
							}
						}
					}
				} catch (MalformedURLException me) {}
			}
		} else {
			ds = jiContext.getDataSource();
		}
		
		// Both template-built and multi-URL payload sources pass through URL remapping here.
		if (ds!=null) ds = wrapDataSource(ds);
		return ds;
	}
	
	/**
	 * Returns the repository URL of the document which the user requested be fetched,
	 * built from the request parameters and the configured URL prototype.
	 */
	
	URL getDocumentUrl(Map ps) throws IOException, MalformedURLException {
		if (ps!=null) {
			String u=null;
			try {
				u = AbstractStreamerServlet.expandTemplate(super.docUrlPrototype, ps, super.logger, true, isShared());
			} catch (ParseException e) {
				log("Unable to create repository URL");
				throw new IOException("Unable to create repository URL");
			}
			
			if (jiLogManager.isTrace(24)) log("Repository URL: "+u);
			return new URL(u);
		}
		// Null parameters give a null URL, not an exception.
		return null;
	}
	
	public void release(RepositoryDocument document, RequestContext jiContext) {
		if (document!=null) {
			document.close();
		}
	}

	@Override
	public void logError(String message, Throwable e) {
		// Replaces the superclass version: only the throwable's message is kept, and the output
		// still passes through the trace gate in log.
		log(message+":  "+e.getMessage());
	}
	
	@Override
	public void shutdown() {
		super.docUrlPrototype = null;
	}
	
	@Override
	public Date getLastModified(RequestContext jiContext) throws IOException, AccessControlException {
		
		// Each URL is queried with a HEAD-capable connection and the latest date is kept; for
		// example, URLs returning 1 March and 5 March give 5 March. lastModifiedOf throws when a
		// header is missing, so a single URL without Last-Modified fails the whole call.
		Date lastModified = null;
		DataSource ds = resolveDatasource(jiContext);
		URL[] urls = ds == null ? null : ds.getUrls();
		if (urls != null) {
			Date childrenModified;
			for (int i=0; i<urls.length; i++) {
				if (jiLogManager.isTrace(24)) logRequest(jiContext,"querying server for modification date");
				HttpURLConnection conn = openConnection(jiContext, urls[i], true);
				try {
					childrenModified = lastModifiedOf(conn, super.logger);
					if (childrenModified!=null && (lastModified==null || childrenModified.after(lastModified))) lastModified = childrenModified;
				} finally {
					// The connection is disconnected even when reading the date throws.
					conn.disconnect();
				}
			}
		} else {
			logRequest(jiContext, "Unable to retrieve document information");
			throw new IOException("Unable to retrieve document information");
		}
		return lastModified;
	}
	
	/**
	 * Gets the Last-Modified date from the connected document.
	 * @param con connection to the document
	 * @param logger logger for trace output, may be null
	 * @return the last modified date
	 * @throws IOException if the Last-Modified header is missing
	 */
	public static Date lastModifiedOf(HttpURLConnection con, jiLogger logger) throws IOException {
		
		Date docModifiedDate = null;
		long lastModifiedDate = 0;
		try {
			// HttpURLConnection.getLastModified returns 0 when the header is absent or
			// unparseable, and the check below treats 0 as missing.
			lastModifiedDate = con.getLastModified( );
		} catch( Exception e) {}
		
		if( lastModifiedDate > 0 ) {
			docModifiedDate = new Date( lastModifiedDate );
			if( logger != null && jiLogManager.isTrace(24)) {
				logger.log( "From document repository, last modified: " + lastModifiedDate + " - " + docModifiedDate.toString() );
			}
		} else {
			if (logger != null && jiLogManager.isTrace(24)) logger.log("Last-Modified HTTP header appears to be null");
			throw new IOException("Unable to retrieve document modified date using Last-Modified HTTP header");
		}

		return docModifiedDate;
	}

	/**
	 * Builds a unique user hash from the values of the configured session cookies
	 * on the client request.
	 * @param jiContext
	 * @return the hash, or null if it could not be built
	 */
	public String getETag(RequestContext jiContext) {
			
		try {
			if (jiContext == null) {
				String msg = "Empty client request object";
				if (jiLogManager.isTrace(24)) logRequest(jiContext,msg);
				return null;
			}

			if (StringUtil.isEmptyString(sessionCookieList)) return null;
			
			Cookie[] cookies = jiContext.getCookies();			
			if( cookies == null || cookies.length <= 0 ) {
				String msg = 
				"WARNING: Couldn't find any cookies on the request from the client (required by sessionCookieList configuration)";
				logRequest(jiContext,msg);
				return null;
			}

			Cookie cookie;
			String cookieName, cookieValue;
			StringBuffer userHash = new StringBuffer("");
			
			// Cookie values are appended in list order with no separator. Example:
			// sessionCookieList "JSESSIONID,AUTH*" with JSESSIONID=abc and AUTH_TOKEN=xyz yields
			// "abcxyz". A missing cookie only produces a warning, so a key built from some of the
			// cookies can still be returned.
			StringTokenizer tkns = new StringTokenizer(sessionCookieList, ",");
			while (tkns.hasMoreTokens()) {
				cookieName = tkns.nextToken().trim();

				// find cookie(s) with cookieName
				cookie = findCookie(cookies, cookieName);
				if (cookie != null) {
					
					if (jiLogManager.isTrace(24)) logRequest(jiContext,"Found required cookie " + cookieName + " on the request from the client");

					if (!StringUtil.isEmptyString(cookie.getValue())) {
						cookieValue = cookie.getValue();
						userHash.append(cookieValue);
					} else {
						userHash.append(cookie.getValue());
						String msg = "Cookie value for " + cookieName + " is empty.";
						logRequest(jiContext,"WARNING: "+msg);
					}
				} else {
					String msg = "Couldn't find cookie " + cookieName + " on the request from the client (required by sessionCookieList configuration)";
					logRequest(jiContext,"WARNING: "+msg);
				}
			}

			// Null is returned only when none of the listed cookies contributed any characters.
			if (userHash.length() <= 0) {
				String msg = "The generated unique user hash is invalid";
				logRequest(jiContext,"ERROR: "+msg);
				return null;
			}
			return userHash.toString();
		} catch (Exception e) {
			logError("Failed to retrieve unique user hash", e);
			return null;
		}
	}
	
	/**
	 * Each cookie is checked in array order: first an exact name match, then a prefix match if the
	 * pattern ends with *, or otherwise a suffix match if it starts with *; the first cookie that
	 * passes is returned. Example: "SESS*" matches "SESSIONX" and "*_id" matches "user_id"; a bare
	 * "*" matches the first cookie with a non-null name.
	 */
	private Cookie findCookie(Cookie[] cookies, String cookieName) {
		if (cookies != null && cookies.length > 0) {
		for( int i=0; i<cookies.length;i++) {
			if (cookies[i] != null ) {
				String name = cookies[i].getName();
				if (name != null) {
					// test whether the cookie names match exactly
					if (name.equals(cookieName)) {
						return cookies[i];
					} else if (cookieName.endsWith("*")) {
						// OR - test whether the cookie name matches as a prefix
						if (name.startsWith(cookieName.substring(0, cookieName.length()-1))) {
							return cookies[i];
						}
					} else if (cookieName.startsWith("*")) {
						// OR - test whether the cookie name matches as a suffix
						if (name.endsWith(cookieName.substring(1, cookieName.length()))) {
							return cookies[i];
						}
					}
				}
			}
		}
		}
		return null;
	}
	
	public boolean isReady(RequestContext jiContext) throws IOException {
		
		// With no session cookies configured, the repository counts as ready without being
		// contacted.
		if (StringUtil.isEmptyString(sessionCookieList)) return true;
		
		DataSource ds = resolveDatasource(jiContext);
		URL[] urls = ds == null ? null : ds.getUrls();
		if (urls!=null) {
			HttpURLConnection conn;
			boolean authorised = false;
			// Every URL must open without an AccessControlException. The first refusal ends the
			// loop and returns false, other IOExceptions propagate, and an empty URL array returns
			// false.
			for (int i=0; i<urls.length; i++) {
				conn = null;
				try {
					if (jiLogManager.isTrace(24)) logRequest(jiContext,"querying server for authentication");
					conn = openConnection(jiContext, urls[i], true);
					if (jiLogManager.isTrace(24)) logRequest(jiContext,"is authorised");
					authorised = true;			// OK so repository says we are "logged in"
				} catch (AccessControlException aex) {
					logRequest(jiContext, "is not authorised: "+aex.getMessage());
					authorised = false;
					break;
				} finally {
					if (conn!=null) conn.disconnect();
				}
			}
			return authorised;
		} else {
			if (jiLogManager.isTrace(24)) logRequest(jiContext, "Unable to retrieve document information");
			throw new IOException("Unable to retrieve document information");
		}
	}
	
	protected HttpURLConnection openConnection(RequestContext jiContext, URL url, boolean headOnly) throws FileNotFoundException, AccessControlException, IOException {
        
        // The servlet context is used only when it is enabled, present, and documents are uniquely
        // identified. headOnly plays no part on this path, and any exception falls back to a
        // direct HTTP connection.
        if ( useServletContext && servletContext != null && super.uniqueIdentified ) {
            try {
                String contextPath = jiContext.getRequest().getContextPath();
            	URL requestUrl = null;
                try {
                    // The request URL is rebuilt as the request URL, then "?", then the query
                    // string.
                    requestUrl = new URL(jiContext.getRequest().getRequestURL().append("?").append(jiContext.getRequest().getQueryString()).toString());
                } catch (MalformedURLException me) {
                	log("Couldn't determine request URL (invalid URL)");
                	throw me;
                }
                ServletConnection servletConnection = new ServletConnection(
                        url, 
                        contextPath, 
                        requestUrl, 
                        jiContext.getRequest(), 
                        jiContext.getResponse(), 
                        servletContext,
                		super.logger);
                log("Using HTTP (with web app context) based document repository");
                return servletConnection;
            } catch (Exception e) {logError("Unable to use same context", e);log("Fallback to HTTP based document repository");}
        }
        log("Using standard HTTP repository manager for document fetch");
        return openHttpConnection(jiContext, url, headOnly);  
    }
    
	private HttpURLConnection openHttpConnection(
			RequestContext jiContext, URL url, boolean headOnly)
			throws FileNotFoundException,
			AccessControlException, IOException {

		boolean trace = jiLogManager.isTrace(24);

		HttpURLConnection conn = null;
		if (trace)
			logRequest(jiContext, "Calling " + url + "; headOnly=" + headOnly);

		URLConnection con = url.openConnection();
		if (con instanceof HttpURLConnection) {
			conn = (HttpURLConnection) con;
			// Redirects are not followed automatically, so a redirect response reaches the
			// response check below instead of being replaced by the target's response.
			conn.setInstanceFollowRedirects(false);

			// HEAD is used only when the caller wants headers alone and the server is still
			// considered to support it; otherwise the connection keeps its default method.
			if (headOnly && serverSupportsHeadRequest) {
				// making a head request
				conn.setRequestMethod("HEAD");
				if (trace)
					log("Using HEAD request.");
			} else {
				if (trace)
					log("Using " + conn.getRequestMethod() + " request.");
			}

			// send the Cookies from the client on to the server
			Cookie[] cookies = jiContext.getCookies();
			AbstractStreamerServlet.addCookies(conn, cookies, super.logger);

			if (trace)
				logRequest(jiContext, "Cookies added: "
						+ (conn.getRequestProperty("Cookie") != null));

			applyForwardedHeaders(jiContext, conn);
			conn.connect();

			// a -1 response to a HEAD request probably means the server
			// doesn't support it, so check again with a GET request
			if (conn.getResponseCode() == -1 && headOnly
					&& serverSupportsHeadRequest) {
				conn.disconnect();

				conn = (HttpURLConnection) url.openConnection();
				if (trace)
					log("-1 response from server for HEAD request - checking with GET request");
				conn.setInstanceFollowRedirects(false);
				AbstractStreamerServlet.addCookies(conn, cookies, super.logger);
				applyForwardedHeaders(jiContext, conn);
				conn.connect();
				int responseCode = conn.getResponseCode();
				if (responseCode != -1) {
					if (trace)
						log("GET request response:  " + responseCode);
					// remove this so we don't do it again (too late for this request though)
					serverSupportsHeadRequest = false;
					log("WARNING - HEAD request method is not supported and has been turned off.");
				}
			}

			// Passed to the response check so that a failure can mention that no cookies came with
			// the request.
			String errMsg = "";

			if (cookies == null || cookies.length == 0) {
				errMsg = " No cookies supplied on request.";
				if (trace)
					logRequest(jiContext,"No cookies supplied on request from client "+ jiContext.getRemoteAddress());
			} else {
				if (trace) {
					logRequest(jiContext,"Cookies (" + cookies.length+ ") supplied on request from client "+ jiContext.getRemoteAddress());
					for (int i=0; i<cookies.length;i++) {
						Cookie cookie;
						cookie = cookies[i];
						if (cookie != null ) {
							logRequest(jiContext,"Cookie name: " + cookie.getName());
							// Cookie values are never written to the log, only whether one is
							// present.
							logRequest(jiContext,"Cookie value: " + (cookie.getValue() == null ? "null" : "<hidden>"));
							logRequest(jiContext,"Cookie domain: " + cookie.getDomain());
							logRequest(jiContext,"Cookie path: " + cookie.getPath());
						}
					}
				}
			}

			boolean throwException = false;
			try {

				// If the check throws an IOException or a SecurityException
				// (AccessControlException is one), the streams are closed and the connection is
				// disconnected before the exception propagates.
				ResponseChecker.checkResponse(new CookieHttpClient(cookies, conn), super.logger,
						signInResource, jiContext.getRemoteAddress()+ ":"+ jiContext.getSessionId(), errMsg);

			} catch (IOException ex) {
				throwException = true;
				throw ex;
			} catch (SecurityException ex) {
				throwException = true;
				throw ex;
			} finally {
				if (throwException) {
					if (conn != null) {
						try {
							if (conn.getInputStream() != null)conn.getInputStream().close();
						} catch(IOException e) { }
						try {
							if (conn.getErrorStream() != null)conn.getErrorStream().close();
						} catch(IOException e) { }
						conn.disconnect();
					}
				} else if (headOnly && serverSupportsHeadRequest) {
					// don't disconnect otherwise calling code can't get the last
					// modified date from the header.
					try {
						if (conn.getInputStream() != null)conn.getInputStream().close();
					} catch(IOException e) { }
					try {
						if (conn.getErrorStream() != null)conn.getErrorStream().close();
					} catch(IOException e) { }
				}
			}
		} else {
			if (trace)
				logRequest(jiContext, "Invalid connection type.");
			// URLs whose connection is not an HttpURLConnection, such as file URLs, are rejected.
			throw new IOException("Invalid connection type.");
		}

		return conn;
	}
	
	private void applyForwardedHeaders(RequestContext jiContext, HttpURLConnection conn) {
		boolean trace = jiLogManager.isTrace(24);
		if (forwardClientHeaders) {				
			// The logger is passed only when tracing, so forwarding writes nothing otherwise.
			RequestLogger.forwardClientHeaders(jiContext.getRequest(), conn, forwardClientHeadersList, trace?super.logger:null);
		}
	}

	public BurnResourceStore createBurner(ExtendedRequestContext exCN, RepositoryDocument rdoc, ConfigStore cstore, jiLogger jiLog) throws IOException {
		// A multipart response writer gets AttachmentBurn. Otherwise a finalimagewebpath, set in
		// initialize from finalimagepath, selects FileBurntDocHandler, and BurntDocHandler is the
		// default.
		if (exCN.getResponseWriter() instanceof MultipartResponse) {
			return new AttachmentBurn(exCN, rdoc, cstore, jiLog);
		} else if (ServerProperties.getString(cstore, "finalimagewebpath", null)!=null) {
			return new FileBurntDocHandler(exCN, rdoc, cstore, jiLog);
		} else {
			return new BurntDocHandler(exCN, rdoc, cstore, jiLog);
		}
	}
}
