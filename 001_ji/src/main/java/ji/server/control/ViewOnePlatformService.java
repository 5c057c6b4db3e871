/*
 * Runs as a front servlet that routes each request, by its op parameter or the configured default
 * module, to a module hosted behind an internal servlet URL. Module URLs come from module_
 * properties. setDefaultProperties supplies the common entries, and initSubParameters adds
 * product-specific ones, starts one HostingInfo per distinct URL and fills modules, handlersByHost
 * and moduleNames. doGet and doOptions hand requests that have an operation to doPost. doPost
 * checks the license, registers the request with the daejaservlet Handler for the length of the
 * call, and sends multipart bodies through MultipartControlRequest and all other requests straight
 * to a module. One instance is shared through a static field and a servlet context attribute.
 */
package ji.server.control;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.conversation.CorrespondenceEvent;
import ji.io.LicenseSession;
import ji.net.RequestException;
import ji.net.multipart.MultipartParser;
import ji.pool.EntryFactory;
import ji.printer.PrintServlet;
import ji.server.burner.jiInternalDefaultRedactionServlet;
import ji.server.protocol.daejaservlet.Handler;
import ji.server.servlet.ClientEntryPointServlet;
import ji.server.servlet.ClientLoggerServlet;
import ji.server.servlet.ClientResourceServlet;
import ji.server.servlet.FileServlet;
import ji.server.servlet.LoggerServlet;
import ji.server.util.InitException;
import ji.server.util.RequestLogger;
import ji.server.util.ServerContextHolder;
import ji.server.util.ServerProperties;
import ji.server.util.cl.jiServletConfig;
import app.streamer.servlet.AbstractStreamerServlet;
import app.streamer.servlet.TileStreamerServlet;
import app.streamer.servlet.jiInternalDefaultStreamerServlet;
import view.util.BurnParameters;
import view.util.ConfigStore;
import view.util.QueryUtil;

import startji.logging.jiLogManager;

public class ViewOnePlatformService
    extends AbstractStreamerServlet
    implements ViewonePlatformServiceInterface
{
    private static final long serialVersionUID = -7920644287778309557L;

    /**
     * Scheme prefix of the internal servlet protocol. Each module default below is this prefix
     * plus a servlet class name, the same prefix UrlFactory checks for.
     */
    public static final String GALRANIX_SERVLET = "daejaservlet://";

    /**
     * The shared instance. It is set only after a start without startup error and cleared by
     * destroyInstance.
     */
    private static ViewOnePlatformService instance;
    /**
     * Context attribute that holds the shared instance. getInstance switches it to a numbered name
     * when another kind of object already holds it.
     */
    private static String instanceAttributeName = "Galranix_ViewOnePlatform_Service";

    /**
     * Product id that gets document id and change-check defaults in initSubParameters.
     */
    public static final String NAVIGATOR = "navigator";
    /**
     * Module names, used as op values and, after module_, as property keys.
     */
    public static final String STREAMER = "streamer";
    public static final String TILE_STREAMER = "tile";
    public static final String JS_ENTRYPOINT = "com";
    public static final String FILE = "file";
    public static final String RESOURCE = "resource";
    public static final String REDACTION = "redaction";
    public static final String REDACT = "redact";
    public static final String UPLOAD = "upload";
    public static final String CLIENT_LOGGER = "clientlog";
    public static final String GENERIC_LOGGER = "log";
    public static final String PRINT = "print";
    public static final String SERVER_ENV = "serverenv";

    /**
     * Module name to HostingInfo; several names can map to the same HostingInfo.
     */
    private HashMap modules;
    /**
     * Host URL string to its HostingInfo, so each distinct host is started only once.
     */
    private HashMap handlersByHost;
    /**
     * Names accepted as operations; it gets exactly the keys added to modules.
     */
    private HashSet moduleNames;
    /**
     * Used by getOperation when a request has no op parameter.
     */
    private String defaultModule;
    private boolean traceRequests;
    /**
     * Given to each LocalUploadHandler created for a multipart request.
     */
    private File workDir;

    public static ViewOnePlatformService getInstance()
    {
        return instance;
    }

    /**
     * Removes the context attribute before destroying, so a later getInstance builds a new
     * instance instead of finding the old one.
     */
    public static synchronized void destroyInstance(ServletContext ctx)
    {
        if (instance != null)
        {
            ctx.removeAttribute(instanceAttributeName);
            instance.destroy();
            instance = null;
        }
    }

    /**
     * Returns the shared instance and creates it at most once. An instance already stored under
     * the attribute is reused, and a foreign object there moves the search to numbered names. An
     * empty attribute leads to a new instance.
     */
    public static synchronized ViewOnePlatformService getInstance(
        ServletConfig config, Properties serverConfig) throws ServletException
    {
        ViewOnePlatformService result = null;
        if (instance == null)
        {
            Object tmpAttr =
                config.getServletContext().getAttribute(instanceAttributeName);
            int attrSequence = 1;
            // The loop runs while attrSequence is below 5. If no usable or empty attribute is
            // found in time, null is returned.
            while (result == null && attrSequence < 5)
            {
                if (tmpAttr instanceof ViewOnePlatformService)
                {
                    instance = (ViewOnePlatformService)tmpAttr;
                    result = instance;
                }
                else if (tmpAttr != null)
                {
                    // another object holds the attribute: try the next attribute name
                    instanceAttributeName =
                        "Galranix_ViewOnePlatform_Service_ECMInterfacing_"
                            + attrSequence++;
                    tmpAttr =
                        config.getServletContext().getAttribute(instanceAttributeName);
                }
                else
                {
                    try
                    {
                        if (serverConfig != null)
                        {
                            result = new ViewOnePlatformService(serverConfig);
                        }
                        else
                        {
                            result = new ViewOnePlatformService();
                        }
                        result.init(config);
                        // After a startup error, the new object is returned but neither kept nor
                        // stored in the context, so the next call tries again.
                        if (!result.isStartupError())
                        {
                            instance = result;
                            config.getServletContext().setAttribute(
                                instanceAttributeName, instance);
                        }
                    }
                    catch (ServletException se)
                    {
                        destroyAfterFailedStart(config.getServletContext(),
                                                result);
                        throw se;
                    }
                    catch (Exception exc)
                    {
                        destroyAfterFailedStart(config.getServletContext(),
                                                result);
                        exc.printStackTrace();
                        // Other exceptions reach the caller as a ServletException carrying only
                        // their message.
                        throw new ServletException(exc.getMessage());
                    }
                }
            }
        }
        else
        {
            result = instance;
        }
        return result;
    }

    /**
     * Destroys the shared instance if one exists, otherwise the partly started object. Its own
     * failures are printed, so the original start error is the one the caller sees.
     */
    private static void destroyAfterFailedStart(ServletContext ctx,
                                                ViewOnePlatformService instance)
    {
        try
        {
            if (getInstance() != null)
            {
                ViewOnePlatformService.destroyInstance(ctx);
            }
            else
            {
                instance.destroy();
            }
        }
        catch (Exception destroyExc)
        {
            destroyExc.printStackTrace();
        }
    }

    private ViewOnePlatformService(Properties config)
    {
        super(config);
    }

    private ViewOnePlatformService()
    {
        super();
    }

    /**
     * Public entry point for callers that hold the shared instance; it calls the protected doGet.
     */
    public void doGetRequest(HttpServletRequest request,
                             HttpServletResponse response)
        throws ServletException, IOException
    {
        doGet(request, response);
    }

    public void doPostRequest(HttpServletRequest request,
                              HttpServletResponse response)
        throws ServletException, IOException
    {
        doPost(request, response);
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // The collections are created before super.init is called; initSubParameters fills them
        // and destroy reads modules.
        this.modules = new HashMap();
        this.moduleNames = new HashSet();
        this.handlersByHost = new HashMap();
        super.init(config);
    }

    @Override
    protected void doOptions(HttpServletRequest request,
                             HttpServletResponse response)
        throws ServletException, IOException
    {
        // When getOperation resolves a name, OPTIONS is served like a POST. The base handling
        // answers only when there is no op and no defaultModule.
        if (getOperation(request) == null)
        {
            super.doOptions(request, response);
        }
        else
        {
            doPost(request, response);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response)
        throws ServletException, IOException
    {
        // op=platform writes the servlet info only while jiLogManager.isTrace(48) is true, and
        // op=showerror writes the license page. Every other op, including platform with that trace
        // off, is handled as a POST.
        String op = getOperation(request);
        if (op == null)
        {
            super.doGet(request, response);
        }
        else if ("platform".equals(op) && jiLogManager.isTrace(48))
        {
            sendVersionHeader(request, response);
            new PrintWriter(response.getOutputStream(), true).println(getServletInfo());
        }
        else if ("showerror".equals(op))
        {
            writeBuildInfo(request,
                           response);
        }
        else
        {
            doPost(request, response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
        throws ServletException, IOException
    {
        // With an invalid license, or none loaded, no module runs. Plugin callers get the info text directly.
        // Everyone else is redirected to this servlet with op=showerror and source_op set to the
        // original op, e.g. op=streamer becomes op=showerror plus source_op=streamer.
        if (getLicense() == null || getLicense().isInvalid())
        {
            if ("ViewonePlugin".equals(request.getParameter("plugin")))
            {
                writeBuildInfo(request,
                               response);
            }
            else
            {
                // redirect to the error page, keeping the original operation
                response.sendRedirect(
                    QueryUtil.addParameter(
                        QueryUtil.setParameter(
                            QueryUtil.removeParameter(request.getContextPath()
                                                          + request.getServletPath() + "?"
                                                          + (request.getQueryString() == null ? "" : request.getQueryString()),
                                                      "op"),
                            "op",
                            "showerror"),
                        "source_op",
                        request.getParameter("op")));
            }
            return;
        }

        // The id is registered with the daejaservlet Handler only for the length of this call. It
        // is also stored as "galranixRequestId", and ControlRedactionRequest.validateDocumentId
        // appends it to document ids.
        String requestId = getServletName() + "/" + request.hashCode();
        // The id is registered before dispatch and unregistered in the finally block below.
        Handler.registerRequest(requestId,
                                request,
                                response);
        request.setAttribute("galranixRequestId", requestId);
        try
        {
            // A missing Content-Type and any non-multipart type both go to dispatchModuleRequest.
            // Only multipart/form-data bodies are parsed into a MultipartControlRequest.
            String ctype = request.getHeader("Content-Type");
            if (ctype == null)
            {
                dispatchModuleRequest(request,
                                      response);
            }
            else if (ctype.startsWith("multipart/form-data"))
            {
                dispatchMultipartRequest(request,
                                         response);
            }
            else
            {
                // any other request has a single module and, if anything,
                // a single image to operate on.
                dispatchModuleRequest(request,
                                      response);
            }
        }
        catch (Exception exc)
        {
            // Dispatch errors are logged and not rethrown; an uncommitted response gets a 500
            // reply. The finally block unregisters the id in every case.
            jiLogManager.handleException(logName,
                                         exc);
            if (!response.isCommitted())
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally
        {
            if (requestId != null)
            {
                try
                {
                    // A failure to unregister is logged and not thrown, so it cannot replace the
                    // dispatch result.
                    Handler.unRegisterRequest(requestId);
                }
                catch (Exception unregisterExc)
                {
                    jiLogManager.handleException(logName,
                                                 unregisterExc);
                }
            }
        }
    }

    /**
     * Writes the product name, build version and license message, or the server version when there
     * is no license. The output is an HTML page, or a JavaScript window.alert call when source_op
     * equals the fixed id checked below. In alert mode the two characters backslash and n go
     * between the parts, so the alert shows a line break.
     */
    private void writeBuildInfo(HttpServletRequest request,
                                HttpServletResponse response)
        throws IOException
    {
        boolean alert =
            "com.viewone.htmlviewer".equals(request.getParameter("source_op"));
        StringBuffer buf = new StringBuffer();
        if (alert)
        {
            buf.append("window.alert('");
        }
        else
        {
            buf.append("<!DOCTYPE html>")
                .append("<html><body>")
                .append("<div style=\"padding: 1pt;\"><h1>");
        }
        buf.append(getServerLicenseName());
        if (versionInfo != null)
        {
            buf.append("Build version:  ")
                .append(versionInfo.getVersion(true,
                                           true));
        }
        if (!alert)
        {
            buf.append("</h1>");
            buf.append("<h3>");
        }
        else
        {
            buf.append("\\n");
        }
        buf.append(getLicense() != null ? getLicense().getMessage() : serverContext.getVersion());
        if (alert)
        {
            buf.append("');");
        }
        else
        {
            buf.append("</h3>");
            buf.append("</div>");
            buf.append("</body></html>");
        }
        sendVersionHeader(request,
                          response);
        new PrintWriter(response.getOutputStream(),
                        true).println(buf);
    }

    @Override
    public void destroy()
    {
        // Each hosted module is unregistered. A HostingInfo shared by several names is
        // unregistered once per name, and a failure on one does not stop the rest.
        if (!this.modules.isEmpty())
        {
            Iterator iter = this.modules.values().iterator();
            while (iter.hasNext())
            {
                try
                {
                    ((HostingInfo)iter.next()).unregister();
                }
                catch (Exception unregisterExc)
                {
                    unregisterExc.printStackTrace();
                }
            }
        }

        super.destroy();
    }

    /**
     * single request entry point based on module name (operation)
     * @param request request to dispatch
     * @param response result
     */
    private void dispatchModuleRequest(HttpServletRequest request,
                                       HttpServletResponse response)
        throws ServletException, IOException
    {
        // A name in moduleNames with no loaded handler gets 400. An unknown name is logged
        // together with the request and gets 404.
        String opName = getOperation(request);

        if (this.moduleNames.contains(opName))
        {
            HostingInfo handler = (HostingInfo)this.modules.get(opName);
            if (handler != null)
            {
                handler.serve(request,
                              response);
            }
            else
            {
                log("ERROR: valid module request, but no module loaded for " + opName);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
        else
        {
            log("ERROR: invalid request, no module available for " + opName);
            RequestLogger.logDefault(request,
                                     this);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void dispatchMultipartRequest(HttpServletRequest request,
                                          HttpServletResponse response)
        throws IOException
    {
        MultipartControlRequest burnRequest = null;
        try
        {
            // The multipart request is built first because the module name is known only after
            // parsing the body. Uploads go to a LocalUploadHandler bound to the HTTP session, with
            // a fixed name prefix.
            burnRequest = new MultipartControlRequest(
                logName,
                request,
                response,
                this,
                this.traceRequests,
                new LocalUploadHandler(this.workDir,
                                       logName,
                                       request.getSession(),
                                       "iviewProControlDoc_"));
            String moduleName = burnRequest.getModuleName();

            // A known module must also host multipart requests, or the reply is 400. An unknown or
            // missing name becomes a RequestException, which the catch turns into a 500 with the
            // message in X-Server-Error.
            if (moduleName != null && this.moduleNames.contains(moduleName))
            {
                HostingInfo handler = (HostingInfo)this.modules.get(moduleName);
                if (handler != null && handler.isMultipart())
                {
                    // The version header is added only when a handler actually serves the request.
                    sendVersionHeader(request,
                                      response);
                    handler.serveMultipart(burnRequest);
                }
                else
                {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }
            }
            else
            {
                throw new RequestException("Module not available:  "
                    + moduleName);
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            response.addHeader("X-Server-Error", exc.getMessage());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        finally
        {
            try
            {
                if (burnRequest != null)
                {
                    burnRequest.release();
                }
            }
            catch (Exception releaseExc)
            {
                releaseExc.printStackTrace();
            }
            // ServerContextHolder is cleared after every multipart request, whether it succeeded
            // or failed.
            ServerContextHolder.clear();
        }
    }

    /**
     * Correspondence events are ignored.
     */
    @Override
    public void correspondenceUpdate(CorrespondenceEvent communication)
    {
    }

    @Override
    protected boolean initSubParameters(ServletConfig config)
        throws InitException, ServletException
    {
        Properties config2init = getProperties();
        // The product id is the web application's display name, else the platform property, with
        // one leading slash removed; for example, /navigator becomes navigator.
        String productId =
            config.getServletContext().getServletContextName();
        if (productId == null)
        {
            // fall back to the configured platform name
            productId = ServerProperties.getString(config2init,
                                                   "platform",
                                                   null);
        }
        if (productId != null)
        {
            if (productId.startsWith("/"))
            {
                productId = productId.substring(1);
            }
        }
        // NAVIGATOR gets document id and change-check defaults. The two listed product ids route
        // redaction, serverenv and upload to one internal servlet, and redact and streamer to the
        // default classes. Every other product gets the default upload and streamer servlets.
        if (NAVIGATOR.equals(productId))
        {
            setDefaultProperty(config2init,
                       "docIdPrototype",
                       "${objectStoreName}-${vsId}-${id}");
            setDefaultProperty(config2init,
                       "modifiedDocumentCheckMethod",
                       "uniqueid");
        }
        else if ("Workplace".equals(productId) || "WorkplaceXT".equals(productId))
        {
            setDefaultProperty(config2init,
                       "module_redaction",
                       "daejaservlet://ji.filenet.jiInternalViewOneCEServlet");
            setDefaultProperty(config2init,
                       "module_serverenv",
                       "daejaservlet://ji.filenet.jiInternalViewOneCEServlet");
            setDefaultProperty(config2init,
                       "module_redact",
                       GALRANIX_SERVLET
                           + jiInternalDefaultRedactionServlet.class.getName());
            setDefaultProperty(config2init,
                       "module_upload",
                       "daejaservlet://ji.filenet.jiInternalViewOneCEServlet");
            setDefaultProperty(config2init,
                       "module_streamer",
                       GALRANIX_SERVLET
                           + jiInternalDefaultStreamerServlet.class.getName());
        }
        else
        {
            setDefaultProperty(config2init,
                       "module_upload",
                       GALRANIX_SERVLET
                           + ViewOneInternalUploadServlet.class.getName());
            setDefaultProperty(config2init,
                       "module_streamer",
                       GALRANIX_SERVLET
                           + jiInternalDefaultStreamerServlet.class.getName());
        }

        BurnParameters mods =
            new BurnParameters(config2init);
        // The entries selected by the module_ prefix supply the keys used as module names, which
        // getOperation results are matched against.
        ConfigStore modChain =
            new ConfigStore(mods.getSubset("module_"));

        // When true, each MultipartControlRequest parser traces its request.
        this.traceRequests =
            ServerProperties.getBooleanParam(config2init,
                                             "traceRequest",
                                             false);

        this.defaultModule =
            ServerProperties.getString(getProperties(),
                                       "defaultModule",
                                       null);

        String servletHandler = null;
        if (!modChain.isEmpty())
        {
            Set keys = modChain.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                servletHandler = modChain.getString(key,
                                                    null);

                jiServletConfig servletConfig =
                    new jiServletConfig(key,
                                        config,
                                        getProperties());
                log("Initialising " + key + " host:  " + servletHandler);

                // modules hosted by the same servlet share one handler
                if (this.handlersByHost.containsKey(servletHandler))
                {
                    this.modules.put(key, this.handlersByHost.get(servletHandler));
                    this.moduleNames.add(key);
                }
                else
                {
                    // startServlet runs once per distinct host string. For Workplace, redaction,
                    // serverenv and upload share the same jiInternalViewOneCEServlet URL, so one handler
                    // serves all three.
                    HostingInfo handler =
                        startServlet(key,
                                     servletConfig,
                                     servletHandler);
                    this.modules.put(key, handler);

                    this.handlersByHost.put(servletHandler, handler);
                    this.moduleNames.add(key);
                }
            }
        }

        // Returns true on every path that completes.
        return true;
    }

    /**
     * Module defaults used by every product. initSubParameters adds the product-specific ones, and
     * each value is GALRANIX_SERVLET followed by a class name.
     */
    @Override
    protected void setDefaultProperties(Properties config)
    {
        // The base defaults go in first; the entries below add the default module and the module
        // hosts.
        super.setDefaultProperties(config);

        setDefaultProperty(config,
                   "defaultModule", FILE);
        setDefaultProperty(config,
                   "module_file",
                   GALRANIX_SERVLET + FileServlet.class.getName());
        setDefaultProperty(config,
                   "module_com",
                   GALRANIX_SERVLET
                       + ClientEntryPointServlet.class.getName());
        setDefaultProperty(config,
                   "module_resource",
                   GALRANIX_SERVLET
                       + ClientResourceServlet.class.getName());
        setDefaultProperty(config,
                   "module_tile",
                   GALRANIX_SERVLET
                       + TileStreamerServlet.class.getName());
        setDefaultProperty(config,
                   "module_clientlog",
                   GALRANIX_SERVLET
                       + ClientLoggerServlet.class.getName());

        setDefaultProperty(config,
                   "module_log",
                   GALRANIX_SERVLET
                       + LoggerServlet.class.getName());
        setDefaultProperty(config,
                   "module_print",
                   GALRANIX_SERVLET
                       + PrintServlet.class.getName());
    }

    /**
     * No entry factory is created by this servlet.
     */
    @Override
    protected EntryFactory createEntryFactory(LicenseSession license,
                                          final String logSource,
                                          String serverId,
                                          Hashtable props)
    {
        return null;
    }

    @Override
    protected String getServerLicenseName()
    {
        return "ViewOnePlatform";
    }

    /**
     * Every license passes this product check; doPost tests validity through getLicense.
     */
    @Override
    protected boolean isLicensed(LicenseSession license,
                                 String productName)
    {
        return true;
    }

    private String getOperation(HttpServletRequest request)
    {
        // The op parameter goes through MultipartParser.normalize. A null result falls back to
        // defaultModule, so under the file default a request without op goes to the file module.
        String opName = MultipartParser.normalize(request.getParameter("op"));
        if (opName == null && this.defaultModule != null)
        {
            opName = this.defaultModule;
        }
        return opName;
    }

    /**
     * lists the loaded modules and the server functions as html.
     */
    @Override
    protected String getExtraInfo()
    {
        // A shared handler is described once per module name, while the function list shows each
        // name once because moduleNames is a set.
        StringBuffer buf = new StringBuffer();
        buf.append("<br/>");
        if (!this.modules.isEmpty())
        {
            Iterator moduleIterator = this.modules.values().iterator();
            while (moduleIterator.hasNext())
            {
                HostingInfo handler = (HostingInfo)moduleIterator.next();
                buf.append(handler.describe());
            }
        }
        buf.append("<br/>")
           .append("<ul>Server functions:");
        Iterator nameIterator = this.moduleNames.iterator();
        while (nameIterator.hasNext())
        {
            buf.append("<li>")
               .append(nameIterator.next())
               .append("</li>");
        }
        buf.append("</ul>");
        return buf.toString();
    }

    @Override
    protected void sendVersionHeader(HttpServletRequest request,
                                     HttpServletResponse response)
    {
        super.sendVersionHeader(request,
                                response);
        // Marks every response that gets the version header as coming from this platform servlet.
        response.addHeader("X-Galranix-ViewOnePlatform", "true");
    }

}
