/*
 * Serves HTML viewer requests on top of the default streamer. serveRequest checks the license and
 * the startup state, then sends viewer-type clients to the subclass's handleViewerRequest and
 * document clients to the inherited streaming path. Each browser client keeps a DocumentBinding in
 * a per-session ClientStore. handleClientRegistration takes a client through register, config and
 * datasource steps and answers each one with a small XML status, or with a placeholder PNG for
 * image requests. Once the stored category and label match the request, the binding's data source,
 * document and URL are copied into the request context for the subclass to use.
 */
package app.streamer.servlet;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.DocumentFlags;
import ji.document.datasource.DataSource;
import ji.filter.output.jifPngOutput;
import ji.io.LicenseSession;
import ji.net.RequestException;
import ji.parser.xml.XmlParser;
import ji.pool.Poolable;
import ji.server.util.InitException;
import ji.streamer.client.DocumentRequestContext;
import ji.streamer.client.RequestContext;
import ji.streamer.splitter.HtmlSplitter;
import ji.streamer.splitter.SplitterException;

import startji.logging.jiLogManager;

public abstract class HtmlViewerServlet extends jiInternalDefaultStreamerServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the encoded placeholder PNGs, keyed by status code as a string. It is shared by all
	 * requests, and relies on Hashtable's synchronized get and put.
	 */
	Hashtable imageCache = new Hashtable();

	@Override
	protected void serveRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, RequestContext pClient)
		throws RequestException, ServletException, SplitterException, IOException, InitException {

		if (jiLogManager.isTrace(24)) {
			log("Start handling request in " + getClass().getName() + "...");
			log("Request is: " + pRequest.getRequestURI() + "?" + pRequest.getQueryString());
		}

		try {
			try {
				// A license failure is logged and switches the server context into debug mode
				// instead of rejecting the request, so serving continues.
				checkLicense(pClient);
			}
			catch (LicenseError e) {
				log(e.getMessage());
				this.serverContext.setDebug(true);
			}
			// Startup errors are reported to the client in its language, and they end the request
			// here.
			if (handleStartupError(pRequest, pResponse, pClient.getClientLanguage(), getLogName())) {
				log("Tile streamer servlet has encountered startup errors");
				return;
			}

			sendVersionHeader(pRequest, pResponse);

			// Dispatch goes by the client's runtime type. The viewer context from createClient
			// goes to the subclass, and a DocumentRequestContext goes to the inherited streamer.
			// Any other type gets no handling in this method.
			if (pClient instanceof app.streamer.servlet.RequestContext) {
				if (jiLogManager.isTrace(24)) {
					log("Request is a HTML Viewer Request");
				}
				handleViewerRequest(pRequest, pResponse, (app.streamer.servlet.RequestContext) pClient);
			}
			else {
				if (pClient instanceof DocumentRequestContext) {
					if (jiLogManager.isTrace(24)) {
						log("Request is a normal Streamer request");
					}
					super.serveRequest(pRequest, pResponse, pClient);
				}
			}
		}
		catch (RequestException e) {
			// Only a RequestException is logged here, with the full URI, and then rethrown so the
			// caller still builds the error response.
			log("Invalid client request: " + e.getMessage());
			log("Request URI: " + pRequest.getRequestURI() + "?" + pRequest.getQueryString());
			throw e;
		}
	}

	protected abstract void handleViewerRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, app.streamer.servlet.RequestContext pClient)
		throws RequestException, ServletException,
		SplitterException, IOException;

	@Override
	protected RequestContext createClient(String pDocumentName, HttpServletRequest pRequest, HttpServletResponse pResponse)
		throws RequestException {

		try {
			// Overrides the base hook that returns null, so handleRequest uses this viewer context
			// instead of the request handler's client. onClientRequest runs before the context is
			// returned.
			app.streamer.servlet.RequestContext client = new app.streamer.servlet.RequestContext(pRequest, pResponse, pDocumentName, this, getProperties());
			onClientRequest(client);
			return client;
		}
		catch (RequestException e) {
			log("Invalid client request: " + e.getMessage());
			log("Request URI: " + pRequest.getRequestURI() + "?" + pRequest.getQueryString());
			throw e;
		}
	}

	/**
	 * @see app.streamer.servlet.BaseStreamerServlet#createEntryFactory
	 */
	@Override
	protected Poolable createEntryFactory(LicenseSession pLicenseSession, String pName, String pType, Hashtable pProperties) {
		// Each pooled entry is an HtmlSplitter built from the base servlet's token parsing timeout
		// and thumbnail size.
		return new HtmlSplitter(pLicenseSession, pType, pProperties, pName, tokenParsingTimeout, thumbSize, true);
	}

	/**
	 * Copies the stored binding's data source, document flags and codebase URL onto the request
	 * context. If no binding is found, the context is left unchanged.
	 */
	private void returnToPool(app.streamer.servlet.RequestContext pClient) {
        DocumentBinding ds = findClientState(pClient);
		if(ds!= null) {
			pClient.setResponseWriter(ds.getDataSource());
			pClient.setDocument(ds.getDocument());
			pClient.setDocumentUrl(ds.getUrl());
		}
		return;
	}
	
	// retrieves the matching data source and configured flag references in the store based on the 'client id',
	// or null if none found. The matching is done based on the client id combined with the session id
	private DocumentBinding findClientState(app.streamer.servlet.RequestContext pClient) {
		ClientStore tStore = null;
		DocumentBinding tDS = null;
		HttpServletRequest tRequest = pClient.getRequest();
		synchronized (tRequest.getSession()) {
			tStore = (ClientStore) tRequest.getSession().getAttribute("ajaxClientStore");
		}
		if (tStore != null) {
			String tClientId = pClient.getClientId();
			String keyStr = pClient.getLowerClientId();
			// The key joins the session id and the getLowerClientId value, so session "S1" with id
			// "ab" gives "S1:ab". This is the same key that handleClientRegistration builds.
			tDS = tStore.find(tClientId, tRequest.getSession().getId() + ":" + keyStr);
		}
		return tDS;
	}

	/**
	 * Returns true when this method has already written the whole response: an error, a status XML
	 * or a placeholder image. It returns false only when the client's binding matches the
	 * request's cache control and cache directive, after copying the binding into pClient. For
	 * image requests each XML status is replaced by a placeholder PNG coded 2 (register), 3
	 * (config), 4 (datasource) or 5 (unrecognised client). Register, config and datasource
	 * operations always answer in XML.
	 */
	protected boolean handleClientRegistration(HttpServletRequest pRequest, HttpServletResponse pResponse, app.streamer.servlet.RequestContext pClient, boolean imageRequest)
		throws ServletException, IOException {
		ClientStore tStore = null;
		// The store is created on first use under the session attribute "ajaxClientStore", which
		// findClientState reads back.
		synchronized (pRequest.getSession()) {
			tStore = (ClientStore) pRequest.getSession().getAttribute("ajaxClientStore");
			if (tStore == null) {
				tStore = new ClientStore(getLogName());
				pRequest.getSession().setAttribute("ajaxClientStore", tStore);
			}
		}

        String keyStr = pClient.getLowerClientId();
		// Without a lower client id no store key can be built, so the client is rejected with an
		// English error or with placeholder 5.
		if (keyStr == null) {
            if(!imageRequest)
                sendError2(pRequest, pResponse, "Unrecognised client", null, "en");
            else
                writePlaceholderImage(5, pResponse);
			return true;
		}

		// look for this user's data source and see if it is sufficient for this request
		boolean tOk = false;
		String tClientKey = pRequest.getSession().getId() + ":" + keyStr;

		// first, if this is just a registration op, create the registration and return
		if (pClient.isRegisterOp()) {
			// A registration creates a fresh binding under the session key and returns the
			// binding's name to the client in the id attribute.
			DocumentBinding ds = tStore.create(null, tClientKey, null);
            pResponse.addHeader("X-ClientRegistration", "true");
			// The no-cache and zero Expires headers, repeated in every branch below, keep status
			// replies from being cached.
			pResponse.addHeader("Cache-Control", "no-cache no-store");
            pResponse.addHeader("Expires", "0");
			pResponse.setContentType("text/xml; charset=UTF-8");
			PrintWriter out = new PrintWriter(pResponse.getOutputStream(), true);
			out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            out.println("<reg status=\"success\" id=\"" + ds.getName() + "\"/>");
            tOk = true;
		}
		else {
			DocumentBinding ds = tStore.find(pClient.getClientId(), tClientKey);
			if (ds != null) {
				// A config op parses the request into a codebase and document flags. Both must
				// succeed before the binding is updated; otherwise only a fail status is written.
				// A codebase that is not a valid URL throws MalformedURLException, an IOException,
				// out of this method.
				if (pClient.isConfigOp()) {
					CodebaseHandler codebaseHandler = new CodebaseHandler();
					boolean codebaseOk = this.parseCodebase(pClient, codebaseHandler);
					DocumentFlags flags = codebaseHandler.createDocument();
					URL codebase = codebaseOk ? new URL(codebaseHandler.getCodebase()) : null;
					if (codebaseOk && flags != null) {
						ds.setDocument(flags);
						// The request's cache control becomes the category that later data
						// requests must repeat. For example, config with cache control "A"
						// followed by a data request with "A" passes the category check below.
						ds.setCategory(pClient.getCacheControl());
						ds.setUrl(codebase);
                        pResponse.addHeader("X-ClientRegistration", "true");
						pResponse.addHeader("Cache-Control", "no-cache no-store");
                        pResponse.addHeader("Expires", "0");
						pResponse.setContentType("text/xml; charset=UTF-8");
						PrintWriter out = new PrintWriter(pResponse.getOutputStream(), true);
						out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
						out.println("<cfg status=\"success\"/>");
                        tOk = true;
					}
					else {
                        pResponse.addHeader("X-ClientRegistration", "true");
						pResponse.addHeader("Cache-Control", "no-cache no-store");
                        pResponse.addHeader("Expires", "0");
						pResponse.setContentType("text/xml; charset=UTF-8");
						PrintWriter out = new PrintWriter(pResponse.getOutputStream(), true);
						out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
						out.println("<cfg status=\"fail\"/>");
                        tOk = true;
					}
				}
				else if (pClient.isDatasourceOp()) {
					DatasourceHandler tHandler = new DatasourceHandler();
					boolean tSourceOk = this.parseDatasource(pClient, tHandler);
					DataSource tDsNew = tHandler.getDatasource(this);
					if (tSourceOk && tDsNew != null) {
						ds.setDataSource(tDsNew);
						// The label that later requests are compared with is the request's cache
						// directive, or the new data source's hash when no directive was sent.
						if (pClient.getCacheDirective() != null)
							ds.setLabel(pClient.getCacheDirective());
						else
							ds.setLabel(tDsNew.getHash());
                        pResponse.addHeader("X-ClientRegistration", "true");
						pResponse.addHeader("Cache-Control", "no-cache no-store");
                        pResponse.addHeader("Expires", "0");
						pResponse.setContentType("text/xml; charset=UTF-8");
						PrintWriter out = new PrintWriter(pResponse.getOutputStream(), true);
						out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
						out.println("<ds status=\"success\" hash=\"" + tDsNew.getHash() + "\"/>");
                        tOk = true;
					}
					else {
                        pResponse.addHeader("X-ClientRegistration", "true");
						pResponse.addHeader("Cache-Control", "no-cache no-store");
                        pResponse.addHeader("Expires", "0");
						pResponse.setContentType("text/xml; charset=UTF-8");
						PrintWriter out = new PrintWriter(pResponse.getOutputStream(), true);
						out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
						out.println("<ds status=\"fail\"/>");
                        tOk = true;
					}
				}
				else {
					// Any other op is a data request, and both cache control and cache directive
					// must equal the stored category and label. With stored "A"/"h1": request
					// "A"/"h1" proceeds, "A"/"h2" gets datasource required, and "B"/"h1" gets
					// config required.
					String cc = pClient.getCacheControl();
					String cd = pClient.getCacheDirective();
					if (cc != null && ds.getCategory() != null && ds.getCategory().equals(cc)) {
						if (cd != null && ds.getLabel() != null && ds.getLabel().equals(cd)) {
							returnToPool(pClient);
							// False tells the caller to go on with the request, using the state
							// just copied in.
							tOk = false;
						}
						else {
                            pResponse.addHeader("X-ClientRegistration", "true");
							pResponse.addHeader("Cache-Control", "no-cache no-store");
                            pResponse.addHeader("Expires", "0");
                            if(!imageRequest) {
                                pResponse.setContentType("text/xml; charset=UTF-8");
                                PrintWriter out = new PrintWriter(pResponse.getOutputStream(), true);
                                out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                                out.println("<ds status=\"required\"/>");
                            }
                            else
                                writePlaceholderImage(4, pResponse);
                            tOk = true;
						}
					}
					else {
                        pResponse.addHeader("X-ClientRegistration", "true");
						pResponse.addHeader("Cache-Control", "no-cache no-store");
                        pResponse.addHeader("Expires", "0");
                        if(!imageRequest) {
                            pResponse.setContentType("text/xml; charset=UTF-8");
                            PrintWriter out = new PrintWriter(pResponse.getOutputStream(), true);
                            out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                            out.println("<cfg status=\"required\"/>");
                        }
                        else
                            writePlaceholderImage(3, pResponse);
                        tOk = true;
					}
				}
			}
			else {
                // No binding exists for this client id and session key, so the client must
                // register first.
                pResponse.addHeader("X-ClientRegistration", "true");
				pResponse.addHeader("Cache-Control", "no-cache no-store");
                pResponse.addHeader("Expires", "0");
                if(!imageRequest) {
                    pResponse.setContentType("text/xml; charset=UTF-8");
                    PrintWriter out = new PrintWriter(pResponse.getOutputStream(), true);
                    out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    out.println("<reg status=\"required\"/>");
                }
                else
                    writePlaceholderImage(2, pResponse);
                tOk = true;
			}
		}
		return tOk;
	}
	
    /**
     * Headers and content type are set before the body is written, because they cannot change once
     * output is committed. Each id is encoded once and later served from imageCache.
     */
    private void writePlaceholderImage(int pImageId, HttpServletResponse pResponse) throws IOException {
        pResponse.setContentType("image/png");
        pResponse.addHeader("Cache-Control", "no-cache no-store");
        pResponse.addHeader("Expires", "0");
        byte [] imageBytes = (byte[])imageCache.get(String.valueOf(pImageId));
        if(imageBytes == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            jifPngOutput writer = new jifPngOutput(logName);
            writer.write(createImage(pImageId), baos);
            imageBytes = baos.toByteArray();
            imageCache.put(String.valueOf(pImageId), imageBytes);
        }
        pResponse.getOutputStream().write(imageBytes);
    }
	
	private RenderedImage createImage(int pId) {
		// the image width carries the status code; the image is a single row
		int width = pId;
		int height = 1;
		// For example, id 4 yields a 4 by 1 image in 16-bit grey. The ids used here are 2 to 5; a
		// width of zero or less would make BufferedImage throw.
		RenderedImage result = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		return result;
	}

	private boolean parseCodebase(app.streamer.servlet.RequestContext pViewerRequest, CodebaseHandler pHandler) {
		// The XML to parse comes from buildRequestUrl, and a null or empty result counts as
		// failure without parsing. Success means the parse completed and the handler set its
		// finished flag. Parse errors are logged as stack traces and return false.
		String tCodebaseStr = pViewerRequest.buildRequestUrl();
		if (tCodebaseStr != null && tCodebaseStr.length() > 0) {
			try {
				XmlParser.parse(pHandler, new StringReader(tCodebaseStr));
				return pHandler.finished;
			}
			catch (Exception e) {
				log(null, e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Follows the same steps as parseCodebase, using a DatasourceHandler.
	 */
	private boolean parseDatasource(app.streamer.servlet.RequestContext pViewerRequest, DatasourceHandler pHandler) {
		String ds = pViewerRequest.buildRequestUrl();
		if (ds != null && ds.length() > 0) {
			try {
				XmlParser.parse(pHandler, new StringReader(ds));
				return pHandler.finished;
			}
			catch (Exception e) {
				log(null, e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Return the server module part of the license name
	 */
	@Override
	protected String getServerLicenseName() {
		// ConfigurableServlet puts this into the default log file name, for example
		// logdir/servletName/HTMLViewer Server.log.
		return "HTMLViewer Server";
	}

	@Override
	protected boolean isLicensed(LicenseSession pLicenseSession, String pServerName) {
		return pLicenseSession.isHtmlViewerLicensed();
	}

	@Override
	protected void onLicenseAccepted(LicenseSession pLicenseSession, RequestContext pClient) throws LicenseError {
		// Raises a LicenseError when the license session lacks the HTML viewer license.
		if (!pLicenseSession.isHtmlViewerLicensed())
			throw new LicenseError("HTML Viewer is not licensed");
	}
}
