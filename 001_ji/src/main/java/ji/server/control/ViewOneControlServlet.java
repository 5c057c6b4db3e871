/*
 * Routes redaction control requests. When the "serverFunctions" property is missing, every request
 * goes to an internal default redaction servlet. Otherwise a subclass builds the server functions,
 * and initSubParameters must run before any request, because it sets the mode, the op handler map,
 * the hosted redaction and upload servlets and the temp directory. doPost sends multipart posts to
 * handleMultipartPost, which looks up an op handler, and all other posts to
 * processRedactionRequest, which dispatches the conversation and then branches on the request
 * type. correspondenceUpdate keeps each scheduled burn in step with events from its conversation,
 * and destroy stops the hosted servlets.
 */
package ji.server.control;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.conversation.Conversation;
import ji.conversation.CorrespondenceEvent;
import ji.conversation.ConversationParameter;
import ji.conversation.ConversationParameters;
import ji.conversation.ConversationSettings;
import ji.conversation.ParameterValue;
import ji.document.DocumentFlags;
import ji.http.HttpDates;
import ji.net.RequestException;
import ji.parser.xml.XmlPath;
import ji.parser.xml.tag.jiDocumentParameterNode;
import ji.parser.xml.tag.jiMessageData;
import ji.parser.xml.tag.jiMessageNode;
import ji.res.MessageLookup;
import ji.server.burner.BurnResponse;
import ji.server.burner.BurnStatus;
import ji.server.burner.BurnerServlet;
import ji.server.burner.RedactionController;
import ji.server.burner.jiInternalDefaultRedactionServlet;
import ji.server.burner.jiScheduledBurn;
import ji.server.burner.xml.jiBurnSpecNode;
import ji.server.protocol.daejaservlet.Handler;
import ji.server.repository.SessionDocument;
import ji.server.response.Response;
import ji.server.util.InitException;
import ji.server.util.RequestLogger;
import ji.server.util.ServerContextHolder;
import ji.server.util.ServerProperties;
import ji.server.util.cl.jiServletConfig;
import ji.streamer.client.RequestContext;
import view.util.BurnParameters;
import view.util.ConfigStore;
import view.util.FlagUtils;
import view.util.ParentMessageException;

import startji.logging.jiLogManager;

/**
 * Control servlet for redaction requests.  When no server functions are configured,
 * all requests are passed to an internal default redaction servlet.
 */
public abstract class ViewOneControlServlet extends BurnerServlet
        implements ModuleRequestHandler {

    private static final long serialVersionUID = 6375386855765125037L;

    /**
     * Status codes passed to checkResources after a conversation dispatch that did not handle the
     * request.
     */
    private static final int[] statusCodes = { 4, 0, 4 };

    /**
     * Read from the "deleteOnCompletion" property, default true. It decides whether cancelled or
     * finished burns are removed or only marked, and whether new burn specs carry the flag.
     */
    private boolean deleteOnCompletion;

    /**
     * True only when server functions are configured and this servlet is not hosted. doPost then
     * registers each request with Handler for the length of the call.
     */
    private boolean galranixServletMode;
    
    /**
     * Names of the servlets started by initSubParameters; destroy unregisters and destroys each
     * one.
     */
    private ArrayList hostedServlets;

    /**
     * True when the "serverFunctions" property is absent; service, doPost, sendVersionHeader and
     * initSubParameters all branch on it.
     */
    protected boolean redactToFileOnly ;

    /**
     * Handles all requests when no server functions are configured.
     */
    private jiInternalDefaultRedactionServlet defaultRedactionServlet;

	/**
	 * Read from "traceRequest", default false, and handed to each MultipartControlRequest.
	 */
	private boolean traceRequests;
	
    /**
     * Directory of a probe temp file, found at init and used by LocalUploadHandler for multipart
     * uploads; it stays null in file-only mode.
     */
    private File tempDir ;

    /**
     * Op handlers keyed by op name, filled by the server functions in initFunctions and looked up
     * by handle.
     */
    protected HashMap opHandlers ;
    
    /**
     * Set only when server functions are configured; in file-only mode it stays null.
     */
    protected ViewOneControlBase serverFunctions ;

    /**
     * Called once from initSubParameters with logName and burn parameters built from this
     * servlet's properties; the result is configured, then asked to register its handlers and load
     * roles.
     */
    public abstract ViewOneControlBase createFunctions(String moduleId, BurnParameters bParams)
    		throws InitException ;

    /**
     * Loads the parameters describing how redactions are to be processed, and starts
     * the hosted redaction and upload servlets where these are configured.
     *
     * @param config
     * @throws InitException
     */
    @Override
    public boolean initSubParameters(ServletConfig config) throws InitException, ServletException {

        // Created before the early return so that getExtraInfo can always iterate it once init has
        // run.
        hostedServlets = new ArrayList() ;
        redactToFileOnly =
                ServerProperties.getString(this.getProperties(),
                        "serverFunctions", null) == null ;

        // If the server context is already running, startup is cancelled before any mode-dependent
        // state is built, so no default servlet exists and service falls back to the base servlet.
        if (super.serverContext.isRunning()) {
            // cancels servlet startup
            return false ;
        }

        // The mode applies only when this servlet is not hosted and server functions exist.
        this.galranixServletMode = true && !isHosted() && !redactToFileOnly;

        traceRequests = ServerProperties.getBooleanParam(this.getProperties(), "traceRequest", false);
        deleteOnCompletion = ServerProperties.getBooleanParam(this.getProperties(), "deleteOnCompletion", true);
        // File-only mode builds and initialises the default redaction servlet that service
        // forwards to.
        if (redactToFileOnly) {
            defaultRedactionServlet = new jiInternalDefaultRedactionServlet(this.getConfigDirContextKey()) ;
            defaultRedactionServlet.init(new jiServletConfig("defaultRedaction", config, this.getProperties()));
        } else {
            this.serverFunctions = this.createFunctions(logName,
                    new BurnParameters(this.getProperties(), false, true, false));

            this.serverFunctions.configure(config.getServletContext());
            // Op handlers are loaded only after configure has given the server functions the
            // servlet context.
            this.initFunctions();
            // Hosted servlets are started only when the config is not a jiServletConfig, and only
            // when the server functions can redact and this servlet is not hosted.
            if (!(config instanceof jiServletConfig)) {
                String redactionUrl = this.serverFunctions.getRedactionURL() ;
                String uploadUrl = this.serverFunctions.getUploadURL() ;
                if (this.serverFunctions.canRedact() && !isHosted()) {
                        if (redactionUrl != null) {
                            this.log("Initialising redaction address:  " + redactionUrl);
                            hostedServlets.add(
                                    startServletAndGetName(
                                            new jiServletConfig("redaction",
                                                config, this.getProperties()), redactionUrl));
                        }

                        // The upload servlet also needs redaction to a repository and a configured
                        // upload URL.
                        if (this.serverFunctions.canRedactToRepository() && uploadUrl != null) {
                            this.log("Initialising upload address:  " + uploadUrl);
                            hostedServlets.add(
                                    startServletAndGetName(
                                            new jiServletConfig("upload",
                                                    config, this.getProperties()), uploadUrl));
                        }
                }
            }

            // Roles are loaded after the hosted servlets have been started.
            this.serverFunctions.loadRoles() ;

            // locate the temp directory by creating and deleting a temp file
            File tempFile = null ;
            // A temp file is created only to learn its parent directory; the finally block deletes
            // it whether or not that works, and a failure stops init with a ServletException.
            try {
                tempFile = File.createTempFile("test", ".tmp");
                this.tempDir = tempFile.getParentFile() ;
            } catch (IOException ex) {
                throw new ServletException("Temp space error", ex) ;
            } finally {
                if (tempFile != null) {
                    tempFile.delete() ;
                }
            }
        }

        // File-only mode skips the base class init, so the manager and the other base state are
        // never set up.
        if (redactToFileOnly)
            return true ;
        return super.initSubParameters(config) ;
    }

    @Override
    public String getExtraInfo() {
        // Builds an HTML fragment with the mode flags, each hosted servlet name and, when present,
        // a list of the server functions.
        StringBuffer buf = new StringBuffer() ;
        buf.append("<br/> redact to file only:  ").append(redactToFileOnly)
                .append("<br/> daejaservlet mode:  ").append(galranixServletMode)
                .append("<br/> hosted:  ").append(isHosted()) ;

        if (!this.hostedServlets.isEmpty()) {
            Iterator servletIterator = this.hostedServlets.iterator() ;
            while (servletIterator.hasNext()) {
                buf.append("<br/> hosted servlet:  ").append(servletIterator.next()) ;
            }
        }
        if (this.serverFunctions != null) {
            buf.append("<br/>").append("<ul>Server functions:") ;
            Iterator functionIterator = serverFunctions.getServerFunctions() ;
            while (functionIterator.hasNext()) {
                buf.append("<li>").append(functionIterator.next()).append("</li>") ;
            }
            buf.append("</ul>") ;
        }
        buf.append("<p>End of ").append(this.getServletName()).append("</p>") ;
        return buf.toString();
    }

    /**
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    @Override
    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        // In file-only mode every method goes to the default servlet, so doGet and doPost run only
        // with server functions configured. A cancelled startup leaves no default servlet; the
        // base servlet then answers (its info page shows the startup error).
        if (redactToFileOnly && this.defaultRedactionServlet != null) {
            this.defaultRedactionServlet.service(request, response);
        } else {
            super.service(request, response);
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // A GET with op=liveConfig is forwarded to the live config JSP only when the server
        // functions allow live config; every other GET goes to the base servlet.
        if ("liveConfig".equals(request.getParameter("op"))
                && this.serverFunctions.isLiveConfig()) {
            request.getRequestDispatcher("/WEB-INF/jsp/liveconfig.jsp").forward(request, response);
            return;
        }
        super.doGet(request, response);
    }

    /**
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException,
            IOException {

        // At trace level 24 the whole incoming request is logged before it is handled.
        if (jiLogManager.isTrace(24)) {
            RequestLogger.logDefault(request, this);
        }
        try {
            // Reached in file-only mode only when startup was cancelled before the default servlet
            // was made, and answered with 412.
            if (redactToFileOnly) {
                response.sendError(412);
                return;
            }
            String requestId = null;
            if (this.galranixServletMode) {
                // The id is the servlet name plus the request hash code, e.g. "control/12345"; it
                // is also stored as the "galranixRequestId" request attribute.
                requestId = this.getServletName() + "/" + request.hashCode();
                Handler.registerRequest(requestId, request, response);
                request.setAttribute("galranixRequestId", requestId);
            }
            // The finally block unregisters the request id even when handling throws.
            try {
                // Only a multipart/form-data content type goes to the upload path; a missing or
                // any other content type is handled as a redaction request.
                String contentType = request.getHeader("Content-Type");
                if (contentType == null) {
                    processRedactionRequest(request, response);
                } else if (contentType.startsWith("multipart/form-data")) {
                    handleMultipartPost(request, response);
                } else {
                    processRedactionRequest(request, response);
                }
            } finally {
                if (requestId != null) {
                    Handler.unRegisterRequest(requestId);
                }
            }
        } catch (Exception ex) {
            this.log("Caught exception: " + ex.getMessage());
            jiLogManager.handleException(logName, ex);
            sendError2(request, response, ex.getMessage(), ex,
                    getRequestLanguage(request));
        } finally {
            // The server context holder is cleared after every post, whether it succeeded or
            // failed.
            ServerContextHolder.clear();
        }
    }

    /**
     * @param ce
     */
    @Override
    public void correspondenceUpdate(CorrespondenceEvent ce) {
        Conversation conv = ce.getConversation();

        // The "redactionId" property of the conversation links it to a scheduled burn; without it
        // the event is only logged.
        String redactionId = conv.getProperty("redactionId");
        if (redactionId != null) {
            try {
                // Type 5 copies the conversation parameters into the burn spec, type 2 cancels the
                // burn, and types 9 and 6 may delete it.
                switch (ce.getType()) {
                    case 5:
                        jiScheduledBurn sb = this.manager.getScheduledBurn(redactionId);
                        // Events for burns that are no longer active are ignored.
                        if (sb.isActive()) {
                            jiDocumentParameterNode ap = (jiDocumentParameterNode) sb.getBurnSpec().getNode(
                                    "documentParameter", true);

                            List l = conv.getParameters().getParameterList();
                            if (!l.isEmpty()) {
                                String name;
                                ConversationParameter cp;
                                Iterator parameterIterator = null;
                                List values = null;

                                for (parameterIterator = l.iterator(); parameterIterator.hasNext();) {
                                    cp = (ConversationParameter) parameterIterator.next();
                                    values = cp.getValues();

                                    // replace the stored values of this parameter
                                    ap.removeMatching(XmlPath.compile("parameter[name=" + cp.getName() + "]"));
                                    // A parameter with no values ends up removed from the burn
                                    // spec, because its old entries were already cleared.
                                    if (!values.isEmpty()) {
                                        name = cp.getName();
                                        for (Iterator valueIterator = values.iterator(); valueIterator.hasNext();) {
                                            ParameterValue pv = (ParameterValue) valueIterator.next();
                                            ap.addParameter(name, pv.getValue());
                                        }
                                    }
                                }
                            }
                            // The burn is saved even when the conversation has no parameters.
                            this.manager.saveScheduledBurn(sb);
                        }
                        break;
                    case 2:
                        sb = this.manager.getScheduledBurn(redactionId);
                        if (sb.isActive()) {
                            // With deleteOnCompletion the manager handles the cancellation;
                            // otherwise the burn is kept and given a "Cancelled" status message
                            // (1065) with code 20.
                            if (this.deleteOnCompletion) {
                                this.manager.redactionCancelled(sb);
                            } else {
                                sb.newStatus(new jiMessageNode(1065, (String[]) null, "Cancelled"),
                                        20) ;
                            }
                        }
                        break;
                    case 9:
                    case 6:
                        sb = this.manager.getScheduledBurn(redactionId);
                        if (sb.isActive()) {
                            // A burn is deleted only when deleteOnCompletion is set and its status
                            // is 49; otherwise it is left as it is.
                            if (this.deleteOnCompletion
                                    && sb.getStatus() == 49 ) {
                                this.manager.deleteScheduledBurn(sb);
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        } else {
            jiLogManager.logTraceText(logName, "ERROR: Missing redactionId on correspondence");
        }
    }

    @Override
    public void destroy() {
        // The base servlet is destroyed first, then the hosted servlets, then the repository held
        // by the server functions.
        super.destroy();
        if (!hostedServlets.isEmpty()) {
            for (Object or : hostedServlets) {
                destroyServlet(or);
            }
        }
        if (this.serverFunctions != null)
            this.serverFunctions.releaseRepository() ;

    }

    @Override
    protected boolean initManager(ServletConfig config, ConfigStore parameters)
            throws InitException {
        // When the server functions cannot redact, no manager is set up and init still reports
        // success.
        if (serverFunctions.canRedact()) {
            return super.initManager(config, parameters);
        } else {
            return true;
        }
    }

    /**
     * Fills the conversation's parameters from the scheduled burn of the request,
     * and adds the current burn status where the conversation shows it.
     */
    @Override
    protected void configureConversation(Conversation c, RequestContext reqEvent) {
        // Runs only once per conversation, because the unconfigured flag is cleared first, and
        // only for control redaction requests.
        if (c.isUnconfigured() && reqEvent instanceof ControlRedactionRequest) {
            c.setUnconfigured(false);
            jiScheduledBurn sb = ((ControlRedactionRequest)reqEvent).findScheduledBurn();
            if (sb != null) {
                ConversationSettings eps = c.getSettings();
                ConversationParameters cps = c.getParameters();

                jiBurnSpecNode bsn = sb.getBurnSpec();

                if (bsn != null) {
                    String[] pl = eps.getParameterNames();
                    String v = null;

                    // Each parameter named by the settings takes its value from the burn spec, or
                    // else from the settings default; if both are null it is left as it was. For
                    // example, if the spec has no "x" and the default is "y", x becomes ["y"].
                    for (int i = 0; i < pl.length; i++) {
                        v = bsn.getValue(pl[i]);
                        if (v == null)
                            v = eps.getDefault(pl[i]);
                        if (v != null) {
                            cps.getParameter(pl[i]).setValues(new String[] { v });
                        }
                    }
                }

                // The conversation is updated after its parameters are filled and before any
                // status message data is attached.
                c.update();

                // The status display is a label message (1755) carrying the status type's message
                // id, followed by the burn's own message, if any, typed as "message".
                if (eps.showsStatus()) {
                    jiMessageData mds ;
                    BurnResponse bResponse = null ;
                    if (sb != null)
                        bResponse = sb.getCurrentStatus() ;
                    // Without a current status no message data is set.
                    if (bResponse != null) {
                        BurnStatus bStatus = bResponse.getStatusType() ;
                        mds = new jiMessageData() ;
                        jiMessageNode mNode = new jiMessageNode(1755) ;
                        if (bStatus != null) {
                            mNode.setMessageConstant(bStatus.getMessageId());
                        }
                        mNode.setType("label");
                        mds.addMessage(mNode) ;

                        mNode = bResponse.getMessage() ;
                        if (mNode != null) {
                            mNode.setType("message");
                            mds.addMessage(mNode) ;
                        }

                        cps.setMessageData(mds) ;
                    }
                }
            }
        }
    }

    /**
     * Process a redaction request;
     * this is invoked from doPost
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     * @throws ServletException
     */
    protected boolean processRedactionRequest(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, InitException, RequestException,
            ParentMessageException {

        boolean ok = false;

        // The version headers go out before the request is handled, so every later response
        // carries them.
        this.sendVersionHeader(request, response);
        ControlRedactionRequest reqEvent = new ControlRedactionRequest(request, response, this);

        // The server functions see the request before the conversation is dispatched.
        processServerFunction(reqEvent);

        reqEvent.setTicket("redactionId");
        // Set only when MessageLookup.load succeeds, so that the finally block unloads exactly
        // what was loaded.
        boolean queued = false ;

        try {
            ok = super.dispatchConversation(reqEvent);

            // The method returns at once when the conversation handled the request, or when
            // checkResources rejects it with the status codes above.
            if (ok || !checkResources(statusCodes, reqEvent)) {
                return ok;
            }
            if (reqEvent.isPersistent()) {
                sendCompletion(reqEvent) ;
            } else {
                // Request type 205 sends a control document, 211 attaches an existing burn, 212
                // returns true without writing anything, 200 schedules a new burn, and any other
                // type returns false.
                switch (reqEvent.getRequestType()) {
                    case 205:
                        ok = true ;
                        sendDocument(reqEvent) ;
                        break ;
                    case 211:
                        ok = true ;
                        this.processServerFunction(reqEvent);
                        // Upload attributes are applied to the request's burn before the manager
                        // attaches it; the post-redaction prompt follows the attach.
                        this.applyBurnUploadAttributes(reqEvent.findScheduledBurn());
                        this.manager.attach(reqEvent);
                        this.handlePromptAction("postRedactConversation", reqEvent);
                        break ;
                    case 212:
                        return true;
                    case 200:
                        ok = true;

                        jiScheduledBurn sb = null ;
                        try {
                            sb = reqEvent.findScheduledBurn();
                            // Only a new burn is scheduled; an existing one is answered with
                            // completion status 1069.
                            if (sb.isNew()) {
                                // The deleteOnCompletion flag goes into the burn spec before the
                                // first save, so that it is stored with the burn.
                                this.applyDeleteOnCompletion(reqEvent);

                                this.manager.saveScheduledBurn(sb);
                                queued = MessageLookup.load(reqEvent.getClientLanguage(), reqEvent.getEncoding());

                                this.applyBurnUploadAttributes(sb);

                                // The server functions see the request again once the burn has
                                // been saved and flagged.
                                this.processServerFunction(reqEvent);
                                // Unless the manager state is 4, the request completes with status
                                // 1701 instead of being attached.
                                if (this.manager.getState() != 4) {
                                    reqEvent.setStatusCode(1701);
                                    this.sendCompletion(reqEvent) ;
                                } else {
                                    // Interactive requests can be redirected for user input before
                                    // the attach and again after it.
                                    if (reqEvent.isInteractive()) {
                                        this.handlePromptAction("preRedactConversation", reqEvent);
                                    }

                                    // The manager attaches the request only when a redaction is
                                    // available.
                                    if (reqEvent.isRedactionAvailable()) {
                                        this.manager.attach(reqEvent);
                                        if (reqEvent.isInteractive()) {
                                            this.handlePromptAction("postRedactConversation", reqEvent);
                                        }
                                    }
                                }
                            } else {
                                reqEvent.setStatusCode(1069);
                                this.sendCompletion(reqEvent) ;
                            }
                        } catch (RequestException ex) {
                            this.sendCompletion(reqEvent) ;
                        } catch (Exception ex) {
                            jiLogManager.handleException(logName, ex);
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error handling submitted data.");
                            ok = false;
                        } finally {
                            // The document flags for the burn id are removed after every type 200
                            // request, so the flags set by applyBurnUploadAttributes last only for
                            // this request.
                            if (sb != null) {
                                DocumentFlags.remove(sb.getId()) ;
                            }
                        }
                        break;
                    default:
                        return false;
                }
            }
        } catch (ParentMessageException ex) {
            this.sendRedactionError(reqEvent, ex) ;
        } catch (Exception ex) {
            throw new ServletException(ex) ;
        } finally {
            if (queued) {
                MessageLookup.unload(reqEvent.getEncoding()) ;
            }
        }

        return ok;
    }

    /**
     * Sends the control document named by the <code>docId</code> parameter
     * on the response of the request.
     *
     * @param reqEvent
     */
    public void sendDocument(RequestContext reqEvent) {
        // The "docId" parameter names the document; if the server functions find none for it and
        // the request, nothing is written.
        String docId = reqEvent.getParameter("docId") ;

        SessionDocument br = this.serverFunctions.findControlDocument(docId, reqEvent.getRequest()) ;
        if (br != null) {
            try {
                HttpDates headers =  new HttpDates() ;
                // The Content-Type header carries the document title as its filename attribute,
                // and Last-Modified carries the document date.
                headers.addHeader("Content-Type",
                        br.getContentType(), new String[][] {{ "filename", br.getTitle()}}) ;

                headers.setDate("Last-Modified", br.getDate());

                this.copyHeaders(reqEvent.getResponse(), headers);

                ServletOutputStream out = reqEvent.getResponse().getOutputStream() ;
                br.writeTo(out) ;
                out.flush() ;
                out.close() ;
            } catch (IOException ex) {
                jiLogManager.handleException(this.logName, ex);
            }
        }
    }

    protected void handlePromptAction(String action, ControlRedactionRequest reqEvent)
            throws IOException {
        // The property named by action gives a redirect URL; when it is absent or "NONE", or no
        // redaction is available, nothing is done.
        if (reqEvent.isRedactionAvailable()) {
            String promptAction = ServerProperties.getString(this.getProperties(), action, null);
            if (promptAction != null && !"NONE".equals(promptAction)) {
                jiScheduledBurn sb = reqEvent.findScheduledBurn() ;

                // The burn is marked as waiting for user input (message 1702, code 50) before the
                // redirect response is written.
                sb.newStatus(new jiMessageNode(1702, (String[]) null, "User input required"),
                        50);

                this.reportUserInputRequired(promptAction, reqEvent);
            }
        }
    }

    protected void applyDeleteOnCompletion(ControlRedactionRequest reqEvent)
            throws Exception {
        // When deleteOnCompletion is false the burn spec is left without the flag.
        if (this.deleteOnCompletion) {
            reqEvent.setBurnSpecValue("deleteOnCompletion", "true");
        }
    }

    /**
     * @param properties
     */
    @Override
    protected void setDefaultProperties(Properties properties) {
        this.log("Redaction control default properties setting") ;

        // This class's defaults are set before the base class defaults; by default the redaction
        // URL points at the internal default redaction servlet through the daejaservlet scheme.
        setDefaultProperty(properties, "redactionURL",
                "daejaservlet://"+jiInternalDefaultRedactionServlet.class.getName());
        setDefaultProperty(properties, "maxScheduledDataAge", "-1");
        setDefaultProperty(properties, "compressScheduledData", "true");
        setDefaultProperty(properties, "deleteOnCompletion", "true");
        setDefaultProperty(properties, "opview_localupload",
                "/WEB-INF/jsp/iviewpro/localupload");
        setDefaultProperty(properties, "opview_getdocwithticket",
                "/WEB-INF/jsp/iviewpro/viewupload");

        setDefaultProperty(properties, "ticketedDocumentScope", "session");
        super.setDefaultProperties(properties);
    }

    @Override
    protected void sendVersionHeader(HttpServletRequest request, HttpServletResponse response) {
        super.sendVersionHeader(request, response) ;
        boolean controlOn = false ;
        // Both headers read "true" exactly when server functions are configured.
        if (!redactToFileOnly) {
            controlOn = true ;
        }
        response.addHeader("X-Galranix-Control", controlOn ? "true" : "false");
        response.addHeader("X-Batch-Redaction-On", controlOn ? "true" : "false");
    }

    /**
     * Handles a multipart form post, such as a file upload.
     */
    public void handleMultipartPost(HttpServletRequest request,
                                    HttpServletResponse response)
            throws IOException {
        MultipartControlRequest reqEvent = null ;
        try {
            // Uploads are stored through a LocalUploadHandler that works in the temp directory
            // found at init and the request's session, using the "iviewProControlDoc_" prefix.
            reqEvent = new MultipartControlRequest(this.logName, request, response, this, traceRequests, 
                    new LocalUploadHandler(this.tempDir, this.logName, request.getSession(), "iviewProControlDoc_"));
            this.handle(reqEvent);
        } catch (Exception ex) {
            ex.printStackTrace();
            response.addHeader("X-Server-Error", ex.getMessage());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // The request is released even after a failure; a failure while releasing is only
            // printed.
            try {
                if (reqEvent != null)
                    reqEvent.release() ;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ServerContextHolder.clear();
        }
    }

    public void handle(MultipartControlRequest reqEvent)
            throws IOException, ServletException, RequestException {
        // The server functions see the request before the version headers are sent.
        processServerFunction(reqEvent) ;

        this.sendVersionHeader(reqEvent.getRequest(), reqEvent.getResponse()) ;

        // The alternate module name must be a server function and must have a registered handler;
        // each failing check throws a RequestException that names it.
        String name = reqEvent.getAlternateModuleName() ;
        if (this.serverFunctions.isServerFunction(name)) {
            RequestHandler handler = (RequestHandler) this.opHandlers.get(name) ;
            if (handler != null)
                handler.handle(reqEvent) ;
            else
                throw new RequestException("Unknown op request:  "+name) ;
        } else {
            throw new RequestException("Service not available:  "+name) ;
        }
    }

    private void reportUserInputRequired(String redirectUrl, ControlRedactionRequest reqEvent)
            throws IOException {
        // Writes the burn id and the redirect URL, then the localized message 1702, falling back
        // to fixed English text if formatting fails; the writer is finished and closed in every
        // case.
        Response w = reqEvent.getResponseWriter();
        jiScheduledBurn sb = reqEvent.findScheduledBurn();
        w.writeHeaders();
        w.sendMessage(13, -102, sb.getId());
        w.sendMessage(13, -103, redirectUrl);
        try {
            w.sendMessage(10,
                    -103,
                    reqEvent.formatMessage(1702, null));
        } catch (Exception ex) {
            w.sendMessage(10,
                    -103,
                    "User input required.");
        } finally {
            w.finish();
            w.markClosed();
        }
    }

    private void destroyServlet(Object or) {
        if (or != null) {
            // Each stored entry is unregistered by its string form, and any servlet that Handler
            // returns is destroyed.
            HttpServlet is = Handler.unRegisterServlet(
                or.toString()) ;
            if (is != null)
                is.destroy() ;
        }
    }

    private void sendRedactionError(ControlRedactionRequest reqEvent, ParentMessageException e)
            throws IOException {
        reqEvent.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                e.getMessageWithParentId(reqEvent.getClientLanguage()));
    }

    /**
     * A null burn is ignored. Otherwise the document config from the burn spec, when present, is
     * applied to the flags held for the burn id.
     */
    private void applyBurnUploadAttributes(jiScheduledBurn sb) {
        if (sb == null) return ;
        FlagUtils flags = DocumentFlags.get(sb.getId()) ;

        ConfigStore config = sb.getBurnSpec().getDocumentConfig() ;
        if (config != null) {
            flags.apply(config) ;
        }
    }

    private void sendCompletion(ControlRedactionRequest reqEvent)
            throws IOException {
        // The server functions see the request again before its completion message (type 10, code
        // -100) is written with the default output.
        this.processServerFunction(reqEvent) ;

        Response w = reqEvent.getResponseWriter() ;
        w.writeHeaders();
        w.sendMessage(10,
                -100, reqEvent.formatDefaultOutput());
        w.finish();
	    w.markClosed();
    }

    /**
     * Loads the map of op handlers from the server functions.
     */
    protected void initFunctions() {
        // A fresh map is built on each call, so only handlers registered by the current server
        // functions remain.
        this.opHandlers = new HashMap() ;

        this.serverFunctions.registerHandlers(this.opHandlers) ;

        if (this.serverFunctions.isServerFunction("batchredact")) {
        }
    }


    /**
     * @return The manager bound to this servlet
     */
    public RedactionController getServer() {
        return this.manager ;
    }

    /**
     * setHeader replaces any existing value, so each name in headers ends up with exactly the
     * value it has there.
     */
    protected void copyHeaders(HttpServletResponse response, HttpDates headers) {
        Enumeration headerNames = headers.getHeaderNames() ;
        String n ;
        while (headerNames.hasMoreElements()) {
            n = (String)headerNames.nextElement() ;
            response.setHeader(n, headers.getHeader(n)) ;
        }
    }

    /**
     * Passes the request to the server functions before it is handled.
     *
     * @param requestContext
     */
    protected void processServerFunction(RequestContext requestContext) throws IOException {
        // Each call hands the request context to the server functions; this method is called at
        // several stages of one request.
        this.serverFunctions.process(requestContext) ;
    }
}
