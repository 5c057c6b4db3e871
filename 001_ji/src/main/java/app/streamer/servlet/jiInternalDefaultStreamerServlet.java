/*
 * Handles GET and POST streamer requests through one path. Startup errors are reported first, and
 * a request with no parameters, or only "op", gets a version page. Otherwise the code builds a
 * document id, gets a client from the createClient hook or else from the request handler, and
 * passes it to serveRequest. Exceptions become error responses in the client's language.
 * addCacheHeaders sets expiry and last-modified headers from the repository document manager.
 */
package app.streamer.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.conversation.CorrespondenceEvent;
import ji.net.RequestException;
import ji.server.repository.DocumentRepository;
import ji.server.util.InitException;
import ji.server.util.RequestLogger;
import ji.server.util.cl.ClassLoaderPropertySetter;
import ji.streamer.client.RequestContext;
import view.util.StringUtil;

import startji.logging.jiLogManager;

/**
 * Default streamer servlet: resolves a client for each request and streams the
 * requested document to it.
 */
public class jiInternalDefaultStreamerServlet extends BaseStreamerServlet implements ClassLoaderPropertySetter {

	private static final long serialVersionUID = 9175976599103975382L;

	public jiInternalDefaultStreamerServlet() {
		super();
	}

	/**
	 * Initialises the streamer client; succeeds only when a request handler is available
	 */
	@Override
	public boolean initSubParameters(ServletConfig pSetupContext) throws InitException, ServletException {
		// Runs the base setup first, then starts the streamer client with a single thread. The
		// servlet counts as initialised only if the base setup succeeded and a request handler
		// exists.
		boolean ok = super.initSubParameters(pSetupContext);
		int maxThreads = 1;
		initStreamerClient(maxThreads);
		return (ok && (requestHandler != null));
	}

	/**
	 * This method handles every request including a version information
	 * request.
	 * 
	 * @param pRequest
	 *            the servlet request
	 * @param pResponse
	 *            the servlet response
	 */
	private void handleRequest(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException {

		if (jiLogManager.isTrace(19)) {
			RequestLogger.logSelected(pRequest, this, true, true, true, true, false);
		}

		// The language comes from Accept-Language, falling back to the X-Client-Language header
		// when that is empty.
		String tlanguage = pRequest.getHeader("Accept-Language");
		if (StringUtil.isEmptyString(tlanguage)) {
			tlanguage = pRequest.getHeader("X-Client-Language");
		}
		// If the startup had errors, give them to the client before anything else happens
		if (handleStartupError(pRequest, pResponse, tlanguage, getLogName()))
			return;
		try {
			Map params = pRequest.getParameterMap();
			// For example, no parameters or just op=version is a version request, while op
			// together with any other parameter is not.
			boolean versionRequest = (params.size() == 0 || (params.size() == 1 && params.containsKey("op")));
			if (versionRequest) {
				sendVersionHeader(pRequest, pResponse);
				PrintWriter out = new PrintWriter(pResponse.getOutputStream(), true);
				out.println("<h1>Streamer servlet version " + versionInfo.getVersionString(true, true) + " is running</h1>");
				return;
			}

			// The document id is built for anonymous access only when the repository is shared and
			// the servlet allows anonymous users.
			String docId = buildDocId(pRequest, getRepositoryDocumentManager().isShared() && allowsAnonymous());

			RequestContext client = null;
			try {
				// Subclasses may supply their own client. The base hook returns null, in which
				// case the request handler builds it.
				client = createClient(docId, pRequest, pResponse);
				if (client == null) {
					client = requestHandler.createClient(docId, pRequest, pResponse);
				}
				if (client != null) {
					serveRequest(pRequest, pResponse, client);
				}
			}
			catch (RequestException e) {
				// Request errors keep their own error code in the response; the other exceptions
				// below go through sendError2.
				writeErrorResponse(pRequest, pResponse, e.getMessage(), e.getErrorCode(), false, e, tlanguage);
			}
		}
		catch (java.security.AccessControlException e) {
			log("Not streaming document to client: AccessControlException: " + e.getMessage());
			sendError2(pRequest, pResponse, e.getMessage(), e, tlanguage);
		}
		catch (java.io.FileNotFoundException e) {
			if (jiLogManager.isTrace(36)) {
				log("Not streaming document to client: File Not Found: " + e.getMessage());
			}
			sendError2(pRequest, pResponse, "File Not Found: " + e.getMessage(), e, tlanguage);
		}
		catch (java.io.IOException e) {
			// IO and general errors are logged only when tracing is on, but the client is always
			// sent an error.
			if (jiLogManager.isTrace(36) || jiLogManager.isTraceException())
				log(null, e);
			sendError2(pRequest, pResponse, "IO error: " + e.getMessage(), e, tlanguage);
		}
		catch (Exception e) {
			if (jiLogManager.isTrace(36) || jiLogManager.isTraceException())
				log("streaming error", e);
			sendError2(pRequest, pResponse, e.getMessage(), e, tlanguage);
		}
	}

	protected RequestContext createClient(String pDocumentName, HttpServletRequest pRequest, HttpServletResponse pResponse)
		throws RequestException {
		return null;
	}

	/**
	 * Handles a GET request.
	 */
	@Override
	protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
		handleRequest(pRequest, pResponse);
	}

	/**
	 * Handles a POST request, reporting any failure to the client.
	 */
	@Override
	protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
		try {
			handleRequest(pRequest, pResponse);
		}
		catch (Exception e) {
			// POST adds a catch-all so anything escaping handleRequest still reaches the client,
			// using the locale's three-letter language code.
			String language = pRequest.getLocale().getISO3Language();
			sendError2(pRequest, pResponse, e.getMessage(), e, language);
		}
	}

	/**
	 * Returns the repository document manager.
	 */
	@Override
	public synchronized DocumentRepository getRepositoryDocumentManager() {
		return repositoryResourceFactory.getRepositoryDocumentManager();
	}
	
	@Override
	public void correspondenceUpdate(CorrespondenceEvent pCorrespondence) {
		// Do nothing
	}

	protected void addCacheHeaders(RequestContext pContext, HttpServletResponse response, int pCacheAge) {
		DocumentRepository repositoryDocumentManager = getRepositoryDocumentManager();
		Calendar calendar = Calendar.getInstance();
		// Shared repositories get a one-year expiry and no Last-Modified header. Otherwise the
		// expiry is now plus pCacheAge milliseconds (60000 gives one minute), and Last-Modified is
		// added when the manager knows it. A failed lookup is ignored, so Expires is still sent.
		if (repositoryDocumentManager.isShared()) {
			calendar.add(Calendar.YEAR, 1);
		} else {
			calendar.add(Calendar.MILLISECOND, pCacheAge);
			try {
				Date tLastModifiedDate = repositoryDocumentManager.getLastModified(pContext);
				if (tLastModifiedDate != null)
					response.addDateHeader("Last-Modified", tLastModifiedDate.getTime());
			}
			catch (IOException e) {
			}
		}
		response.addDateHeader("Expires", calendar.getTimeInMillis());
	}
	
	
}
