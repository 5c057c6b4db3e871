/*
 * Base class for servlets that stream documents: its init verifies the web application's library
 * folder, reads duration and pool-size parameters, opens an optional error-dump log, installs a
 * localization provider, loads the license and version information, finds or creates the shared
 * conversation manager and finally builds the document pool from a subclass-supplied entry
 * factory. Requests reach dispatchConversation, which answers the three conversation request
 * types, while subclasses acquire pool items with acquirePoolItem and hand them back through
 * returnToPool. Static helpers expand ${name} templates, forward cookies to outgoing HTTP
 * connections and record failed documents through the error-dump writer, which is static and
 * therefore shared by every instance in the class loader. The pool, license and conversation
 * manager are set only by init, so the request-side methods assume init has run, and destroy
 * undoes init's registrations.
 */
package app.streamer.servlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.conversation.Conversation;
import ji.conversation.ConversationListener;
import ji.conversation.ConversationManager;
import ji.conversation.CorrespondenceEvent;
import ji.conversation.DownloadFormats;
import ji.conversation.StyleDefinition;
import ji.conversation.control.ConversationHandler;
import ji.document.DocumentFlags;
import ji.document.flags.FlagDefinition;
import ji.io.DataSource;
import ji.io.LicenseSession;
import ji.logging.jiLogger;
import ji.net.cookie.CookieSupport;
import ji.net.multipart.MimeTypes;
import ji.pool.DocumentPool;
import ji.pool.EntryFactory;
import ji.pool.ManagedPool;
import ji.pool.PoolConfig;
import ji.pool.PoolFactory;
import ji.pool.PoolItem;
import ji.pool.PoolKey;
import ji.res.LicenseChecker;
import ji.res.Localization;
import ji.res.LocalizationFactory;
import ji.res.LocalizationProvider;
import ji.res.MessageLookup;
import ji.res.RepositoryState;
import ji.secure.EncryptionFilterInputStream;
import ji.server.ServerControl;
import ji.server.ServerException;
import ji.server.control.UrlFactory;
import ji.server.control.HostingInfo;
import ji.server.control.ModuleRequestHandler;
import ji.server.protocol.daejaservlet.Handler;
import ji.server.response.Response;
import ji.server.util.InitException;
import ji.server.util.JarConflictChecker;
import ji.server.util.ServerProperties;
import ji.server.util.ServerSupport;
import ji.server.util.UrlCodec;
import ji.server.util.ServletPaths;
import ji.server.util.ServletResourceLocator;
import ji.server.util.cl.WorkingDirectoryException;
import ji.server.util.cl.jiServletConfig;
import ji.streamer.client.RequestContext;
import ji.streamer.client.RequestContextFactory;
import ji.streamer.splitter.SplitterException;
import view.util.BoolParser;
import view.util.MessageException;
import view.util.PlatformUtil;
import view.util.StringUtil;
import ji.v1event.EventSink;

import startji.logging.jiLogManager;
import startji.logging.jiLogWriter;
import startji.util.JarInfo;

/**
 * Abstract base of the streamer servlets. It loads the license and version information,
 * manages the document pool, answers conversation requests and offers helpers for
 * forwarding cookies and streaming files to the client.
 */

public abstract class AbstractStreamerServlet extends BaseServlet implements jiLogger, jiLogWriter, ConversationListener {

    private static final long serialVersionUID = -3392377869402969422L;

    /**
     * Null until init calls loadVersionInfo; getBuildVersion, sendVersionHeader and checkResources
     * read it afterwards.
     */
    protected JarInfo         versionInfo;
    /**
     * Initial value only; init overwrites it with the documentExpiryTime parameter (default
     * "120s"). setupLogFile passes it to the pool configuration, and getExpiryTimeMillis reports
     * it.
     */
    private long              documentExpiryTime = TimeUnit.SECONDS.getMillis() * 10;
    /**
     * Amount of time to wait for an open document to be released. Zero means wait forever.
     */
    private long              openDocumentWaitTime = 0l;
    /**
     * Static, so they are shared by all servlet instances in this class loader; init sets
     * errorDumpPath on every run but sets errorDumpURL only when it opens the writer, and the
     * static logDocumentError reads both.
     */
    private static String errorDumpPath, errorDumpURL;
    
    /** 
     * Mime types as pairs of "extension", "content type".
     */
    final static String[] extensionMimeTypes = {"txt", "text/plain", "tif", "image/tiff", "tiff", "image/tiff", "bmp", "image/bmp",
            "gif", "image/gif", "jpg", "image/jpg", "jp2", "image/jp2", "png", "image/png", "djv", "image/djvu", "djvu",
            "image/djvu", "pdf", "application/pdf", "jpf", "application/pdf", "dib", "application/dib", "fob",
            "application/fob", "ant", "text/plain", "doc", "application/msword"};
    
    /**
     * Stays null until createPool runs from init, so returnToPool, acquirePoolItem and destroy
     * each check it before use.
     */
    private DocumentPool pool = null;
    /**
     * Opened at most once, in append mode, by the first init that has a valid errorDumpPath;
     * destroy closes it and sets it to null, and logDocumentError does nothing while it is null.
     */
    private static PrintWriter errorDumpWriter;
    /**
     * Null when createLicense caught a LicenseError, in which case checkLicense rejects every
     * request with "not initialized".
     */
    private LicenseSession license;
    /**
     * Taken from the servlet context attribute when one is present, so servlets in one web
     * application can share a single manager.
     */
    private ConversationManager conversationManager;
    /**
     * Set only by initStreamerClient; it stays null for subclasses that never call it.
     */
    protected RequestContextFactory requestHandler;
    /**
     * Becomes true once startServlet has registered a hosted servlet with Handler.
     */
    protected boolean registered;
    
    /**
     * Synchronized and guarded by the null check so that at most one pool is built per instance
     * even if called again. init passes its PoolConfig as the factory. The first attempt runs only
     * when PlatformUtil reports pool support and its exceptions are swallowed; the second runs
     * whenever the pool is still null and lets exceptions reach the caller, where init turns them
     * into an InitException.
     */
    protected synchronized void createPool(PoolFactory poolFactory) {
        if (pool == null) {
            if (PlatformUtil.isPoolSupported(getLogName())) {
                try {
                    pool = new ManagedPool(getLogName(), poolFactory);
                } catch (Exception e) {                  
                }
            }
            if (pool == null) {
                pool = new ManagedPool(getLogName(), poolFactory);
            }
        }
    }
    
    /**
     * Returns null before init has built the pool.
     */
    protected DocumentPool getPool() {
        return pool;
    }

    /**
     * Counterpart of acquirePoolItem; a null item, or a servlet without a pool, is ignored rather
     * than reported.
     */
    public void returnToPool(PoolItem item) {
        if (item != null && pool != null) {
            pool.release(item);
        }
    }

    /**
     * Default Constructor
     */
    public AbstractStreamerServlet() {
    }

    /**
     * Passes the properties up to BaseServlet, which the rest of this class reads through
     * getProperties.
     */
    public AbstractStreamerServlet(Properties properties) {
        super(properties);
    }
    
    /**
     * Reports exactly serverContext.isRunning(), the same test handleStartupError uses to decide
     * whether to answer with an error.
     */
    public boolean isStartupError() {
        if (serverContext.isRunning()) { 
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Answers the request itself when serverContext.isRunning() is true and returns true so the
     * caller stops processing; otherwise it writes nothing and returns false. A failure while
     * sending the localized message is only logged, and the method still returns true.
     */
    public boolean handleStartupError(HttpServletRequest request, HttpServletResponse response, String lang, String logName) 
        throws ServletException {
        
        if (serverContext.isRunning()) {
            
            // A request without parameters gets a plain error page naming the servlet and the
            // serverContext version string, since there is no client protocol to format a message
            // for.
            if (request.getParameterMap().size() == 0) {
                
                writeErrorResponse(request, response, getServletName() + " servlet startup error: " + serverContext.getVersion(), 
                    true, true, null, lang);
            } else {
                try {
                    // Send out message in the expected format so the client can localize the message.
                    sendError2(request, response, getStartupError(lang, logName), null, lang);
                } catch (Exception e) {
                    jiLogManager.handleException(logName, e);
                }
            }
            // True tells the caller the response has already been written.
            return true;
        } 
        return false;
    }

    /**
     * Asks serverContext for text in the requested language; if it throws ServerException the
     * version string is returned instead, so the result is never taken from a failed lookup.
     */
    public String getStartupError(String lang, String logName) {
        String error;
        try {
            error = serverContext.sendCommand(lang, logName);
        } catch (ServerException e) {
            log("Localized error message not available");
            error = serverContext.getVersion(); 
        }
        return error;
    }

    /**
     * Builds four independent integers, each from 0 to 9999 via Math.random, between fixed
     * segments, with no zero padding, so the length varies; for example 7, 1234, 0 and 9999 give
     * "XcViwKl-7-isiad-1234-0-9999".
     */
    public static String generateToken() {
        int a = (int) (java.lang.Math.random() * 10000);
        int b = (int) (java.lang.Math.random() * 10000);
        int c = (int) (java.lang.Math.random() * 10000);
        int d = (int) (java.lang.Math.random() * 10000);

        return "XcViwKl-" + a + "-isiad-" + b + "-" + c + "-" + d;
    }

    /**
     * A null template gives null. requestParameters is read before expansion, so it must not be
     * null when a template is given. The originalDocURL entry may be a String or, as in a servlet
     * parameter map, a String array whose first element is used; its parsed query parameters are
     * handed on for ${originalDocURL.query.name} tokens.
     */
    public static String expandTemplate(String template, Map requestParameters, jiLogger logger, boolean escapeValues, 
        boolean throwExceptions) throws java.text.ParseException, StringIndexOutOfBoundsException {
        if (template != null) {
            URL originalDocURL  = null;
            Object originalDocURLObject = null;
            Map queryParams = null;
            
            try {
                // Create a URL object based on the originalDocURL value (if it is in the map).
                originalDocURLObject = requestParameters.get("originalDocURL");
                String originalDocURLString = null;
                
                if (originalDocURLObject instanceof String) {
                    originalDocURLString = (String) originalDocURLObject;
                } else if (originalDocURLObject instanceof String[] && ((String[])originalDocURLObject).length > 0) {
                    originalDocURLString = ((String[])originalDocURLObject)[0];
                }
                
                // Without a usable originalDocURL both URL and query map stay null, and
                // expandTemplateWithUrl then logs each originalDocURL token and expands it to
                // nothing.
                if (!StringUtil.isEmptyString(originalDocURLString)) {
                    originalDocURL = new URL(originalDocURLString);
                    String query = originalDocURL.getQuery();
                    if (!StringUtil.isEmptyString(query)) {
                        // A URL without a query leaves queryParams null, which the expansion
                        // reports as "no query parameters" rather than "no such parameter".
                        queryParams = ServerProperties.parseQuery(query,  logger, jiLogManager.isTrace(24));
                    }
                }
            } catch (MalformedURLException e) {
                // A malformed URL is only logged; expansion still runs, with the originalDocURL
                // tokens treated as having no URL.
                if (logger != null) {
                    logger.log("Could not create URL from " + originalDocURLObject + ": " + e.getMessage());
                }
            }
            return expandTemplateWithUrl(template, requestParameters, logger, escapeValues, throwExceptions, originalDocURL, queryParams);
        } else {
            return null;
        }
    }

    /**
     * Replaces the ${name} parameters of the template. ${originalDocURL.part} reads a part of the
     * originalDocURL; ${originalDocURL.query.name} reads one of its query parameters.
     * 
     * @param template
     * @param requestParameters Typically a servlet request's parameter map.
     */
    
    protected static String expandTemplateWithUrl(String template, Map requestParameters, jiLogger logger, boolean escapeValues, 
            boolean throwExceptions, URL originalDocURL, Map fromQuery) throws java.text.ParseException {
        // Splits the template on "}" with a StringTokenizer, which drops the braces and merges
        // consecutive ones, so each token is literal text, possibly followed by "${name" whose
        // closing brace was consumed. For example, "a/${id}/b" with id=7 gives the tokens "a/${id"
        // and "/b", which expand to "a/" + "7" and "/b", yielding "a/7/b".
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(template, "}");

        int offset = 0, dollar;
        while (st.hasMoreElements()) {
            String currentTok = st.nextToken();

            // A token ending in a backslash marks an escaped "}", so it is joined with the next
            // token and the brace is put back; when the template ends in "}" and no token is left,
            // an empty token is joined so the trailing brace still returns.
            if (currentTok.endsWith("\\") && (st.hasMoreTokens() || template.endsWith("}"))) {
                String nextTok = st.hasMoreTokens() ? st.nextToken() : "";
                currentTok = currentTok + "}" + nextTok;
            }
            dollar = currentTok.indexOf("${");
            if (dollar == -1) {
                sb.append(currentTok);
                // Only when the whole template is this token plus one brace is the consumed "}"
                // restored: "abc}" gives the token "abc" with 3 + 1 = 4 equal to the template
                // length, so "abc}" is produced.
                if (currentTok.length() + 1 == template.length()) {
                    sb.append("}"); // In order to get this inserted for the last token.
                }
            } else if ((dollar > 0) && (currentTok.charAt(dollar - 1) == '\\')
                    && ((dollar == 1) || (currentTok.charAt(dollar - 2) != '\\'))) {
                // An escaped "${" is not the start of a parameter, just append it all
                sb.append(currentTok);
                // Now add the trailing "}" that was discarded during tokenising above.
                sb.append("}");
            } else if (dollar > -1) {
                // Literal text before "${" is copied unchanged.
                sb.append(currentTok.substring(0, dollar));
                // The parameter name is everything after "${" up to the brace that ended the
                // token.
                String parameter = currentTok.substring(dollar + 2, currentTok.length());
                // "${}" yields an empty name and expands to nothing.
                if (parameter != null && parameter.length() > 0) {
                    
                    if (parameter.startsWith("originalDocURL.")) {
                    
                        // The startsWith test guarantees a dot directly after "originalDocURL", so
                        // secondDot is that position and the modifier is the rest;
                        // "originalDocURL.Host" gives the modifier "Host", which is compared
                        // lower-cased.
                        int secondDot = parameter.indexOf('.', "originalDocURL".length());
                        
                        if (secondDot > -1) {
                            if (originalDocURL != null) {
                                
                                String modifier = parameter.substring(secondDot + 1);
                                
                                if (!StringUtil.isEmptyString(modifier)) {
                                
                                    String lowerModifier = modifier.toLowerCase(Locale.ENGLISH);
                                                
                                    if ("authority".equals(lowerModifier)) {
                                        sb.append(originalDocURL.getAuthority());
                                    } else if ("host".equals(lowerModifier)) {
                                        sb.append(originalDocURL.getHost());
                                    } else if ("path".equals(lowerModifier)) {
                                        sb.append(originalDocURL.getPath());
                                    } else if ("port".equals(lowerModifier)) {
                                        if (originalDocURL.getPort() != -1) {
                                            sb.append(originalDocURL.getPort());
                                        } else {
                                            sb.append(originalDocURL.getDefaultPort());
                                        }
                                    } else if ("query".equals(lowerModifier)) {
                                        String query = originalDocURL.getQuery();
                                        if (query != null) {
                                            sb.append(query);
                                        }
                                    } else if ("scheme".equals(lowerModifier)) {
                                        sb.append(originalDocURL.getProtocol());
                                    } else if ("protocol".equals(lowerModifier)) {
                                        sb.append(originalDocURL.getProtocol());
                                    } else if (lowerModifier.startsWith("query.")) {
                                        String queryParam = modifier.substring("query".length() + 1);
                                        if (queryParam.length() > 0) {
                                            if (fromQuery != null) {
                                                String queryValue = (String) fromQuery.get(queryParam);
                                                if (!StringUtil.isEmptyString(queryValue)) {
                                                    sb.append(queryValue);
                                                } else {
                                                    if (logger != null) {
                                                        logger.log("Query string param " + queryParam + " requested from originalDocURL but the originalDocURL has no such query parameter");
                                                    }
                                                }
                                            } else {
                                                if (logger != null) {
                                                    logger.log("Query string param " + queryParam + " requested from " +
                                                            "originalDocURL but the originalDocURL has no query parameters");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // No originalDocURL in request.
                                if (logger != null) {
                                    // Without an originalDocURL the token is only logged and
                                    // expands to an empty string.
                                    logger.log("Can't lookup " + parameter + " due to no " + "originalDocURL");
                                }
                            }
                        }
                    } else {
                        // Ordinary names are looked up in requestParameters exactly as written. A
                        // missing name either aborts with a ParseException or logs a warning and
                        // expands to nothing, depending on throwExceptions.
                        Object o = requestParameters.get(parameter);
                        if (o == null) {
                            if (throwExceptions) {
                                if (logger != null) {
                                    logger.log("ERROR: Cannot find replacement for token \"" + parameter + "\" at offset=" + offset);
                                }
                                // The offset counts only characters of earlier tokens, so every
                                // "}" dropped before this point makes it one less than the
                                // position in the template: in "ab}${x}" the token "${x" reports
                                // offset 2, not 3.
                                throw new java.text.ParseException("Token \"" + parameter + "\" missing.", offset);
                            } else {
                                if (logger != null) {
                                    logger.log("WARNING: Cannot find replacement for token \"" + parameter + "\" at offset=" + offset);
                                }
                            }
                        } else if (o instanceof String) {
                            String s = (String) o;
                            if (s != null) {
                                // With escapeValues set, values are URL-encoded through UrlCodec,
                                // except for a parameter named originalDocURL in any case, so a
                                // whole URL is substituted as given.
                                if (escapeValues && !parameter.equalsIgnoreCase("originalDocURL")) {
                                    s = UrlCodec.encode(s);
                                }
                                sb.append(s);
                            }
                        } else if (o instanceof String[]) {
                            // For a multi-valued parameter only the first value is used; extra
                            // values are logged as a warning, and an empty array expands to
                            // nothing.
                            String[] s = (String[]) o;
                            if (s.length > 0) {
                                if (s.length > 1) {
                                    if (logger != null) {
                                        logger.log("WARNING: When searching for replacement for token \"" + parameter
                                                + "\" at offset=" + offset + ", " + s.length + " potential replacements were found.");
                                    }
                                }
                                String value = s[0];
                                if (value != null) {
                                    if (escapeValues && !parameter.equalsIgnoreCase("originalDocURL")) {
                                        value = UrlCodec.encode(value);
                                    }
                                    sb.append(value);
                                }
                            }
                        }
                    }
                }
            }
            // Advances by the token length, after any rejoining done for an escaped brace.
            offset += currentTok.length();
        }
        // Unescaping runs once over the finished text, so a substituted value containing a
        // backslash escape is unescaped as well.
        sb = unescapeTemplate(sb);
        return sb.toString();
    }

    /**
     * Unescapes the template: "\\" becomes "\" and "\$" becomes "$"; any other "\" is kept. This lets users
     * write "${" in a template without it being taken as a parameter delimiter, so "\${ABC}" gives "${ABC}".
     */
    private static StringBuffer unescapeTemplate(StringBuffer template) {
        // Walks the text one character at a time; a backslash consumes the next character, so in
        // the input a\\b\$c\x the pairs give a\b$c\x, and a single backslash at the very end is
        // copied as is.
        StringBuffer newTemplate = new StringBuffer();

        char currentChar;
        for (int i = 0; i < template.length(); ++i) {
            currentChar = template.charAt(i);
            if (currentChar == '\\') {
                // The bounds check keeps a trailing lone backslash from reading past the end.
                if (i + 1 < template.length()) {
                    ++i;
                    currentChar = template.charAt(i);
                    switch (currentChar) {
                    case '\\':
                    case '$':
                        newTemplate.append(currentChar);
                        break;
                    default:
                        // Since the escaped character is not a valid character for unescaping, append the "\" as well as the current character.
                        newTemplate.append('\\');
                        newTemplate.append(currentChar);
                        break;
                    }
                } else {
                    // Since this is the last character in the string and the string is not escaping any characters, append it.
                    newTemplate.append(currentChar);
                }

            } else {
                newTemplate.append(currentChar);
            }
        }

        return newTemplate;
    }

    @Override
    public void init(ServletConfig paramServletConfig) throws ServletException {

        // Runs the base class initialisation first; the steps below use the inherited
        // serverContext, logName and properties.
        super.init(paramServletConfig);
        
        // Paired with DocumentFlags.unregister in destroy.
        DocumentFlags.register(logName);
        
        try {
            // Throws InitException on an unresolvable library path or conflicting JARs, which is
            // handled by the catch at the end of init.
            verifyLibrary(serverContext, paramServletConfig.getServletContext(), "WEB-INF/lib", logName);
            Properties servletProperties = getProperties();           
            // Fallbacks in case the parameter reads below are skipped; the getIntParam calls
            // supply their own defaults of 1 and 1000000.
            int poolInitialEntries = 1;
            int poolMaxEntries = 1000000;
            
            ServerSupport.checkHeadless(serverContext, logName);

            // Collect configuration from init parameters
            Hashtable configParams = collectConfigParams(servletProperties, this);

            // Grab standard init parameters
            documentExpiryTime = ServerProperties.getDurationParam(servletProperties, "documentExpiryTime", TimeUnit.MILLISECONDS, "120s",
                    "-1", this);
                    
            // Zero is kept as a special value that the pool takes as waiting forever for an open
            // document, so it is logged as such.
            openDocumentWaitTime = ServerProperties.getDurationParam(servletProperties, "openDocumentWaitTime", openDocumentWaitTime, TimeUnit.MILLISECONDS, openDocumentWaitTime, this);
            if (openDocumentWaitTime == 0L) {
                log("openDocumentWaitTime set to 0, we will wait forever for open docs to be released");
            }

            poolInitialEntries = ServerProperties.getIntParam((Map) servletProperties, "poolInitialEntryCount", 1, (String) null, 1, (jiLogger) this);
            poolMaxEntries = ServerProperties.getIntParam((Map) servletProperties, "poolMaxEntryCount", 1000000, (String) null, 1, (jiLogger) this);
            errorDumpPath   = ServerProperties.getString(servletProperties, "errorDumpPath", null);
            // Because the writer is static, only the first instance with a valid path opens it;
            // later inits keep using the open writer even though errorDumpPath takes their value.
            if (errorDumpPath != null && errorDumpWriter == null) {
                String errorDumpFile = errorDumpPath + File.separator + "error.log";
                File errorFile = null;
                try {
                    // A failure to resolve the path is sent to the server log and leaves errorFile
                    // null, which the next test reports.
                    errorFile = resolveLogFile(errorDumpFile, logName);
                }
                catch (Exception e) {
                   serverContext.log3 (e.getMessage());
                }
                if (errorFile == null) {
                    log ("errorDumpPath parameter specified, but points to an invalid path");
                }
                else {
                    log ("errorDumpPath parameter specified, sending all failed documents to " + errorDumpFile);
                    try {
                        // Opened in append mode so entries from earlier runs are kept;
                        // errorDumpURL is read only once the file is open.
                        errorDumpWriter = new PrintWriter(new FileOutputStream(errorDumpFile, true));
                        errorDumpURL = ServerProperties.getString(servletProperties, "errorDumpURL", null);
                    }
                    catch (FileNotFoundException fnf) {                       
                        log ("Unable to open error dump file " + errorDumpFile + ": " + fnf.getMessage());
                    }
                }
            }
            
            String resourcePath = null;
            try {
                // A failure here is rethrown as a ServletException, which is not handled by the
                // InitException catch below and so leaves init directly.
                resourcePath = ServletResourceLocator.loadServletResourcePath(properties, paramServletConfig.getServletContext(),
                        serverContext.getLogger(true), true);
            } catch (Exception e) {
                throw new ServletException(e.getMessage());
            }

            // Establish a message lookup object. This is needed particularly
            // to pick up the localized, startup/license error message strings.
            MessageLookup.setLocalizationProvider(new LocalizationProvider() {
                
                // Both methods delegate to LocalizationFactory, and the provider is installed
                // before the license is loaded so that license errors can be localized.
                public Localization getLocalization(String logName, String language, boolean display) throws Exception {
                    return LocalizationFactory.getLocalization(logName, language, display);
                }
                
                public String getString(String logName, String language, boolean display) {
                    return LocalizationFactory.getString(logName, language, display);
                }
            });
           
            // load up the license file
            license = createLicense(servletProperties, paramServletConfig);
            
            // Throws ServletException when the version cannot be determined; an invalid result is
            // caught by the check that follows.
            versionInfo = loadVersionInfo(resourcePath, this, getLogName(), this);
            
            if (!versionInfo.isValid()) {
                throw new ServletException("Unable to initialize version information");
            }

            // Check for valid license:
            String licenseInfo = ServerSupport.checkLicense(getLogName(), (String) null);
            // A non-null result is the error text and aborts initialisation through the
            // InitException handler.
            if (licenseInfo != null) {
                throw new InitException(licenseInfo);
            }

            String conversationResources = ServerProperties.getString(servletProperties, "conversationPath", "WEB-INF/conversation");

            // ServletContext.getRealPath can return null when the web application is not deployed
            // as a directory, and that null is passed on to the manager.
            String conversationResourcePath = paramServletConfig.getServletContext().getRealPath (conversationResources);
            conversationManager = getOrCreateConversationManager(paramServletConfig.getServletContext(), conversationResourcePath);

            // Stored as the strings "true" or "false" because configParams holds string values for
            // the entry factory.
            String fontResourcesSupplied = ServerProperties.getBooleanParam(servletProperties, "fontResourcesSupplied", false) ? "true" : "false";
            configParams.put("fontResourcesSupplied", fontResourcesSupplied);
            String fontResources = ServerProperties.getString(servletProperties, "PDFfontResourcesIndex", null);
            if (fontResources != null) {
                configParams.put("PDFfontResourcesIndex", fontResources);
            }
            
            // Create the pool managing the document entries.
            try {
                // The subclass builds the entry factory from the license, paths and copied flags;
                // the expiry time from setupLogFile and the wait time go into the pool
                // configuration.
                EntryFactory entryFactory =  createEntryFactory(license, resourcePath, workingPath, configParams);
                PoolConfig tmpPool = new PoolConfig(setupLogFile(), openDocumentWaitTime, entryFactory);
                // Counts are only applied when positive, so otherwise the PoolConfig keeps its own
                // defaults.
                if (poolInitialEntries > 0) {
                    tmpPool.setInitialEntryCount(poolInitialEntries);
                }
                if (poolMaxEntries > 0) {
                    tmpPool.setMaxEntryCount(poolMaxEntries);
                }
                createPool(tmpPool);
            } catch (java.lang.Exception e) {
                throw new InitException(e.getMessage());
            }

            // A failed subclass initialisation is only logged, and the servlet stays in service.
            if (! initSubParameters(paramServletConfig)) {
                log("Subclass initialisation failed.");
            }

        } catch (InitException e) {
            // The error is recorded in serverContext; only a hosted servlet fails init with a
            // ServletException, and otherwise init returns normally.
            serverContext.handleError(e);
            if (isHosted()) {
                throw new ServletException("ERROR starting " + getServletName() + ". Please see log files for details");
            }
        }
    }

    @Override
    protected String getBuildVersion() {
        // Relies on init having loaded versionInfo.
        return versionInfo.getVersion(true, true);
    }

    /**
     * A LicenseError switches serverContext into debug mode, is handed to its error handler and
     * leaves the license null, so init continues and checkLicense later refuses requests.
     */
    protected LicenseSession createLicense (Properties servletProperties, ServletConfig paramServletConfig) {
        LicenseSession result = null;
        try {
            result =  findAndLoadLicense(servletProperties, paramServletConfig, this.getClass().getClassLoader(), getLogName(), serverContext);
        } catch (LicenseError e) {
            serverContext.setDebug(true);
            serverContext.handleError(e);
        }
        return result;
    }
    
    /**
     * Switches on BoolParser logging and trace levels 20 and 5 process-wide, resolves the library
     * folder, and fails when JarConflictChecker finds an incompatible JAR, unless the
     * ignorejicheck system property is set to any value.
     */
    public static void verifyLibrary (ServerControl serverContext, ServletContext servletContext, String webInfLib, String xLogName) throws InitException {
        BoolParser.enableLogging(true);
        jiLogManager.setTrace(20, true);
        jiLogManager.setTrace(5, true);
        
        // Attempt to work out your own JARs path
        File resolvedRepositoryFile;
        try {   
            resolvedRepositoryFile = ServletPaths.resolveServletFile(webInfLib, servletContext, serverContext.getLogger(true), jiLogManager.isTrace(21), false, true, "Library path"); 
        } catch (WorkingDirectoryException e) {
            throw new InitException(e.getMessage());
        }
        
        // check that ji.jar is not on the server
        if (!JarConflictChecker.checkIncompatibleJars(serverContext, resolvedRepositoryFile)) {
            // Only whether the property exists is tested, not its value.
            if (System.getProperty("ignorejicheck") == null) {
                
                throw new InitException(1353, "Since version 1.1.106, using ji.jar in a server environment is no longer supported. Please refer to upgrade instructions in the latest Permanent Redaction Manual that can be downloaded from http://www.vendor.example/manuals.");
            }
        }
    }

    /**
     * Hook for the parameters to be filtered out of a new conversation.
     * 
     * @return HashSet the parameters to filter, or null.
     */
    public HashSet getFilteredParameters(RequestContext context) {
        // Returning null leaves the new conversation's parameters unfiltered; subclasses override
        // it.
        return null;
    }
    
    /**
     * Hook for the download formats of a new conversation.
     * @return the download formats, or null for the default ones.
     */
    public DownloadFormats getDownloadFormats(RequestContext rcontext) {
        // Returning null keeps the conversation's default download formats.
        return null;
    }
    /**
     * Permits GET as well as POST. A GET without parameters answers with the version header and servlet info.
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // A GET without parameters is answered with the version header and then the servlet info;
        // the header is added before anything is written, because headers can no longer change
        // once the response is committed. Any other GET is handled as a POST.
        if (request.getParameterMap().size() == 0) {
            sendVersionHeader(request, response);
            PrintWriter pw = new PrintWriter(response.getOutputStream(), true);
            pw.println(getServletInfo());
        }
        else {
            doPost(request, response);
        }
    }

    /**
     * Common handler of the conversation requests: advertisement (301), handshake (302)
     * and style zip (303). The handshake calls the template method
     * {@link #configureConversation(Conversation, RequestContext)}.
     * 
     * @param rcontext Message handling context
     * @return whether the request has been handled.  If not the caller should attempt
     * to process the request itself.
     * @throws IOException - If the client is disconnected.
     * @throws InitException - on any other failure.
     */  
    protected boolean dispatchConversation(RequestContext rcontext) 
    throws IOException, InitException, MessageException {   
        // Returns true for request types 301, 302 and 303 even when nothing is written, so the
        // caller must not process those types again.
        boolean tookRequest = false;
        
        try  {
            switch (rcontext.getRequestType()) { 
                case 301 : { 
                    
                    tookRequest = true;                                                                                 
                    // The advertisement is built from the request parameters and written straight
                    // to the response.
                    conversationManager.sendAdvertisement(rcontext.getParameters(), rcontext.getResponse().getOutputStream());              
                    break;                                                                                              
                }                                                                                                       
                case 302: {    
                    tookRequest = true;                                                                                 
                 
                    // getSession creates an HTTP session if none exists, so the client has one
                    // before the conversation starts.
                    rcontext.getRequest().getSession();                                    
                    String correspondenceId = rcontext.getParameter ("correspondenceId");       
                                                                                                                        
                    // A missing correspondenceId, or the value "new" in any case, starts a
                    // conversation; any other value resumes an existing one.
                    if (correspondenceId == null || "new".equalsIgnoreCase(correspondenceId) ) {      
                        try {
                            Conversation conversation = conversationManager.createConversation(rcontext.getParameter("conversationId"), 
                                    rcontext.getParameter("clientType"), 1800000L, this, rcontext.getTicketValue());
                                             
                            // The subclass hooks are applied before the response, so a null from
                            // either leaves the defaults in place.
                            conversation.setDownloadFormats(getDownloadFormats(rcontext)); // Additional handlers                                                
                            conversation.setFilteredParameters(getFilteredParameters(rcontext));
                            sendConversationResponse(conversation, rcontext, true);                   
                        }
                        catch (MessageException excp) {
                            // For this message constant the failure is logged and the client gets
                            // the "missinginputdefinition" conversation instead, written without
                            // configureConversation; any other MessageException propagates.
                            if (excp.getMessageConstant() == 1703) {
                                jiLogManager.logText(logName, excp.getLogMessage());
                                sendConversationResponse(conversationManager.createConversation("missinginputdefinition", rcontext.getParameter("clientType"), 1800000L, this, rcontext.getTicketValue()), rcontext, false);
                            }
                            else {
                                throw excp;
                            }
                        }
                    }                                                                                                   
                    else {                                                                                              
                        // resumeConversation receives the output stream itself; when it returns
                        // null nothing more is written here.
                        Conversation c = conversationManager.resumeConversation(rcontext.getResponse().getOutputStream(), rcontext.getParameters());
                        if (c != null) {
                            sendConversationResponse( c, rcontext, true);
                        }
                    }
                    break;                                                                                              
                }     
                case 303: { 
                    tookRequest = true;
                    StyleDefinition defn = conversationManager.getStyleDefinition(rcontext.getParameter("styleSpec"));
                    // An unknown style spec writes nothing, leaving an empty response body.
                    if (defn != null) {
                        defn.writeTo(rcontext.getResponse().getOutputStream());
                    }
                    break;                                                                                              
                }                                                                                                       
                // Other request types are left to the caller, which sees false.
                default:
                    break;
            } 
            
        }
        catch (IOException ioExcp) {
            // IOException and MessageException pass through unchanged so callers can tell a
            // disconnect or a client message apart; everything else is wrapped in InitException.
            throw ioExcp;
        }
        catch (MessageException excp) {
            throw excp;
        }
        catch (Exception e) {
            throw new InitException(e);
        }
        
        return tookRequest;
    }
    
    /**
     * The listener callback does nothing in this base class.
     */
    public void correspondenceUpdate(CorrespondenceEvent event) {
    }

    /**
     * Supplies documentExpiryTime to the PoolConfig built in init.
     */
    protected long setupLogFile() {
        return documentExpiryTime;
    }

    /**
     * Abstract method to allow a subclass to initialise other parameters not
     * handled by this class's init method.
     * 
     * @param config
     * @return Boolean true on success. This is checked in this class's init
     *         method and if there is an error then an error will be logged.
     * @throws InitException
     * @throws ServletException
     */
    protected abstract boolean initSubParameters(ServletConfig config) throws InitException, ServletException;

    /**
     * resourcePath may be a URL or a file path. If RepositoryState reports a version change, or no
     * installed version is found, the local repository is cleared, its resources deleted and the
     * version loaded again. Both versions are logged before that check.
     */
    public static JarInfo loadVersionInfo(final String resourcePath, final Object classOrPackage, final String xLogName, 
        final jiLogger logger) throws ServletException {
    
        JarInfo tmp = null;
        try {
            URL url = (BoolParser.isUrl(resourcePath) 
                ? new URL(resourcePath)
                : new File(resourcePath).toURL());
            // A null result ends startup with a ServletException.
            tmp = LicenseChecker.loadVersion(url, xLogName);
            if (tmp == null) {
                throw new ServletException("Unable to start servlet due to problems determining version");
            }
            String installedVersion = tmp.getVersion(true, true);
    
            String serverVersion = tmp.getVersion(false, true);
            logger.log("Server version=" + serverVersion + ", installed version=" + installedVersion);
    
            if (RepositoryState.hasVersionChanged(xLogName) || installedVersion == null) {
                logger.log("Repository version has changed, emptying");
                // Clearing and deleting happen before the reload so the reload reads fresh
                // resources.
                LicenseChecker.clearRepository(); // remove local repository copy (if already loaded)
                LicenseChecker.deleteResources(xLogName);
            
                tmp = LicenseChecker.loadVersion(url, xLogName); // reload
                installedVersion = tmp.getVersion(false, true);
                logger.log("Installed version is now " + installedVersion);
            }
        } catch (MalformedURLException e) {
            // A path that cannot be turned into a URL is reported as a ServletException and logs
            // no URL detail here.
            throw new ServletException("Unable to start servlet due to problems with the resourcePath parameter (see Servlet logs)");
        }
        return tmp;
    }
    
    /**
     * Copies only the pool, page and document entry flags; other flags are not passed to the entry
     * factory.
     */
    private Hashtable collectConfigParams (Properties properties, jiLogger logger) {
        Hashtable result = new Hashtable();
        copyProperty (properties, result, DocumentFlags.POOL_ENTRY_FLAG.getName(), logger);
        copyProperty (properties, result, DocumentFlags.PAGE_ENTRY_FLAG.getName(), logger);
        copyProperty (properties, result, DocumentFlags.DOCUMENT_ENTRY_FLAG.getName(), logger);
        return result;
    }
    
    /**
     * Looks the property up under the lower-cased flag name but stores it under the original name,
     * so flag ABC is read from property abc and stored as ABC. Empty values and flags
     * DocumentFlags does not mark configurable are skipped, and any exception is only traced.
     */
    private void copyProperty (Properties props, Hashtable hashTable, String attType, jiLogger logger) {
        
        if (props != null && attType != null) {
            try {
                String value = props.getProperty(attType.toLowerCase(Locale.ENGLISH));
                if (!StringUtil.isEmptyString(value)) {
                    if (DocumentFlags.isConfigurable(attType)) {
                        if (logger != null) {
                            logger.log("Setting " + attType + "=" + value);
                        }
                        hashTable.put(attType, value);
                    }
                }
            } catch (Exception e) {
                jiLogManager.logTraceStackTrace("", e);
            }
        }
    }
             
    /**
     * Uses the same lower-cased lookup as copyProperty, but writes the value straight into the
     * DocumentFlags of the given log, without the configurable check.
     */
    private static void applyProperty(FlagDefinition attType, Properties props, jiLogger logger, String logName) {
        String key = attType.getName();
        
        if (props != null && key != null) {
            try {
                String value = props.getProperty(key.toLowerCase(Locale.ENGLISH));
                if (!StringUtil.isEmptyString(value)) {
                    if (logger != null) {
                        logger.log("Setting " + key + "=" + value);
                    }
                    
                    DocumentFlags.forLog(logName).setValue(attType, value);
                }
            } catch (Exception e) {
                jiLogManager.logTraceStackTrace("", e);
            }
        }
    }
    
    /**
     * Create the entry factory used by the document pool.
     * 
     * @param license                   The loaded license.
     * @param resourcePath              Path to the resources.
     * @param workingPath               The working path.
     * @param autoParameters            Configuration parameters for the entries.
     * @return EntryFactory             The factory producing the pool entries.
     */
    protected abstract EntryFactory createEntryFactory(LicenseSession license, String resourcePath,
    String workingPath, Hashtable autoParameters);

    /**
     * Load the license from the pathname passed in as an argument.
     * @param licensePath       The absolute/full pathname of the license to be loaded.
     * @return LicenseSession   An object instance providing the licensing entitlements.
     * @throws InitException    If the license is invalid.
     */
    private LicenseSession loadLicense(String licensePath) throws InitException {

        // Load the license:
        LicenseSession ls = new LicenseSession(BoolParser.isTraceEnabled(logName), licensePath, false);
        // A non-null result from validateLicense is the failure text, so a null means the license
        // is accepted.
        String error = validateLicense(ls);
        if (error != null) {
            String msg = "The license is invalid. " + error;
            log(msg);
            throw new LicenseError(msg);
        }
        return ls;
    }
    
    private String validateLicense(LicenseSession ls) {
        String msg = null;
        try {

            // Initialises the session first, then checks its stored error, and only calls validate
            // when no stored error exists. An empty message counts as success and moves on to the
            // subclass option check.
            ls.initialize(logName, (EventSink) null, false);
            msg = ls.getError();
            if (msg == null) {
                msg = ls.validate(logName, (URL) null, false);
            }
            if (msg != null && msg.length() != 0) {
                return msg;
            }

            // check that required license option is present
            if (isLicensed(ls, logName)) {
                return null;
            }
            msg = "License failed - " + getServerLicenseName() + " option not available.";

        } catch (Exception e) {
            // An exception is logged, and its message is returned only if no earlier message was
            // set.
            jiLogManager.handleException(logName, e);
            if (msg == null) {
                msg = e.getMessage();
            }
        }
        return msg;
    }

    /**
     * Test for availability of license option. 
     */
    protected abstract boolean isLicensed(LicenseSession ls, String logName);
    
    /** 
     * The base class implementation disables the option on the conversation.
     * @param conversation
     * @param rcontext
     */
    protected void configureConversation (Conversation conversation, RequestContext rcontext) {
        // Subclasses override this to enable features on the conversation; the base switches
        // redaction off.
        conversation.setRedactionEnabled(false);
    }
    
    /**
     * @param conversation
     * @throws IOException
     */
    private void sendConversationResponse(Conversation conversation, RequestContext rcontext, boolean configure) throws IOException {
        
        // The ticket gives the name of the request parameter that identifies the observer; the
        // observer is registered under that name with the request's value for it.
        String observaterIdName = rcontext.getTicket();
        conversation.setObserver(observaterIdName, rcontext.getParameter(observaterIdName));
        // configure is false for the fallback conversation sent after a missing input definition,
        // so configureConversation is skipped there.
        if (configure) {
            configureConversation(conversation, rcontext);
        }
        conversation.writeResponse(null, rcontext.getResponse().getOutputStream());
        
    }
    
    /**
     * Method to close down the servlet object.
     * 
     */
    @Override
    public void destroy() {
        // Each shutdown step has its own try block so a failure in one still lets the later ones
        // run, and super.destroy runs last.
        try {
            if (pool != null) {
                pool.shutdown();
            }
        }
        catch (Exception e) {
            e.printStackTrace();  
        }
        
        try {
            // The writer is static, so closing it here stops error dumping for every instance
            // until an init opens it again.
            if (errorDumpWriter != null) {
                errorDumpWriter.close();
                errorDumpWriter = null;
            }
            // Clears the log writer registered for this servlet's log name.
            jiLogManager.setLogWriter(getLogName(), null);
        }
        catch (Exception e) {
            e.printStackTrace();  
        }
        
        try {
            // Undoes the DocumentFlags registration made in init before the conversation manager
            // is closed.
            DocumentFlags.unregister(logName);
            if (conversationManager != null) {
                conversationManager.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();  
        }
        
        try {
            super.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();  
        }  
    }


    /**
     * Acquires an item for the key from the pool, with false as the acquire flag. A missing pool
     * and a null item both end in SplitterException, so a returned item is never null. This
     * servlet becomes the log writer for the item's log name, and the item is handed back through
     * returnToPool.
     */
    public PoolItem acquirePoolItem(PoolKey poolKey) throws SplitterException {
        PoolItem item = null;
        
        if (pool != null) {
            item = pool.acquire(poolKey, false);
        }
        
        if (item == null) {
            throw new SplitterException("Can't get pool item");
        }
        jiLogManager.setLogWriter(item.getLogName(), this);
        return item;
    }
    
    public long getExpiryTimeMillis() {
        return documentExpiryTime;
    }

    /**
     * Uses the standard "Cookie" request header.
     */
    public static final void addCookies(HttpURLConnection conn, Cookie[] cookies, jiLogger logger) {
        addCookiesWithHeader (conn, cookies, "Cookie", logger);
    }

    /**
     * Groups the cookie values by name before handing them to CookieSupport, with the connection's
     * host as the single host entry: cookies a=1, a=2 and b=3 become {a: [1, 2], b: [3]}. Nothing
     * is sent when there are no cookies, and any exception is only logged.
     */
    public static final void addCookiesWithHeader(HttpURLConnection conn, Cookie[] cookies, String cookieHeader,jiLogger logger) {
        try {
            if (conn != null) {
                URL url = conn.getURL();
                if (url != null) {
                    String host = url.getHost();
                    Vector vect = new Vector(); 
                    vect.addElement(host);
                    if (cookies != null && cookies.length > 0) {
                        Hashtable table = new Hashtable();
                        for (int n = 0; n < cookies.length; n++) {
                            String name = cookies[n].getName();
                            String value = cookies[n].getValue();
                            Vector cookie = (Vector) table.get(name);
                            if (cookie == null) { 
                                cookie = new Vector(); 
                                table.put(name, cookie);
                            }
                            cookie.addElement(value);
                        }
                        CookieSupport.addCookies(conn, vect, table, cookieHeader, logger);
                    }
                }
            }
        }
        catch (Exception e) {
            if (logger != null) {
                logger.log (null, e);
            }
        }
    }
    
    /**
     * Sends a file to the client through {@link #sendStream(InputStream, long, HttpServletResponse)},
     * optionally through an encryption filter.
     * 
     * @param file
     *            The file to send
     */
    protected void sendFile(File file, HttpServletResponse response, boolean encrypt) throws FileNotFoundException, IOException {

        // Reads the file through a buffer, optionally through the encryption filter, and passes
        // its length as the content length; the file stream is closed in finally, while sendStream
        // has already closed the response stream.
        if ((file != null) && (file.exists())) {
            // Create file input stream
            InputStream fin = null;
            try {
                fin = new BufferedInputStream(new FileInputStream(file));
                if (encrypt) {
                    fin = new EncryptionFilterInputStream(fin);
                }
                if (jiLogManager.isTrace(24)) {
                    log("Sending file stream " + file.getName());
                }
                sendStream(fin, (int) file.length(), response);
            } finally {
                if (fin != null) {
                    fin.close();
                }
            }

        } else {
            // A null or missing file is logged and raised as FileNotFoundException before anything
            // is written.
            log("Couldn't find " + ((file == null) ? "null file" : file.getAbsolutePath()) + " to send to client");
            throw new java.io.FileNotFoundException("Can't find file to send.");
        }
    }
    
    /**
     * Copies a file onto an output stream.
     * 
     * @param file
     *            The file to send
     * @param outputStream   
     *            The OutputStream onto copy the content of the file
     * @param bufferSize
     *            The maximum size of the copy buffer; a smaller file length is used instead.
     */
    protected void copyFileToStream(File file, OutputStream outputStream, int bufferSize) throws FileNotFoundException, IOException {

        // Copies the file to the given stream without closing or flushing it. The buffer is the
        // smaller of the file length and bufferSize; an empty file uses bufferSize. A 100-byte
        // file with bufferSize 8192 copies through a 100-byte buffer, and an empty one through
        // 8192 bytes. It expects a positive bufferSize.
        if ((file != null) && (file.exists())) {
            BufferedInputStream bin = null;
            try {
                long contentLength = file.length();
                if (contentLength == 0) {
                    contentLength = bufferSize;
                }
                int actualBufferSize = Math.min((int)contentLength, bufferSize);
                bin = new BufferedInputStream(new FileInputStream(file));
                if (jiLogManager.isTrace(24)) {
                    log("Sending file " + file.getName() + ", size " + contentLength + ", buffersize " + actualBufferSize);
                }
                long bytesSent = copyStream(bin, outputStream, actualBufferSize);
                if (jiLogManager.isTrace(24)) {
                    log("Sent total " + bytesSent +" bytes");
                }
                
            } finally {
                if (bin != null) {
                    bin.close();
                }
            }

        } else {
            log("Couldn't find " + ((file == null) ? "null file" : file.getAbsolutePath()) + " to send to client");
            throw new java.io.FileNotFoundException("Can't find file to send.");
        }
    }

    /**
     * Streams the input to the client and closes the response output stream.
     * 
     * @param inStream
     *            - The stream to read the data from
     */
    protected void sendStream(InputStream inStream, long streamLength, HttpServletResponse response) throws FileNotFoundException,
            IOException {
        
        // A null stream sends nothing and leaves the response untouched. Otherwise the data is
        // copied and the output stream is flushed and closed, so nothing can be written to the
        // response afterwards.
        if (inStream != null) {
            BufferedInputStream bin = new BufferedInputStream(inStream);
            // The Content-Length header is set only for a known, positive length.
            if (streamLength > 0) {
                response.setContentLength((int)streamLength);
            }
            // A length of 0 is taken as unknown and replaced by the response buffer size. The copy
            // buffer is the smaller of the two, falling back to 2048 bytes when that is 0: a
            // 500-byte stream with an 8192-byte response buffer gives 500, and length 0 gives
            // 8192.
            if (streamLength == 0) {
                streamLength = response.getBufferSize();
            }
            int actualBufferSize = Math.min((int)streamLength, response.getBufferSize());
            if (actualBufferSize == 0) {
                actualBufferSize = 2048;
            }
            OutputStream out = response.getOutputStream();
            
            if (jiLogManager.isTrace(24)) {
                log("Sending stream length " + streamLength +" bytes, buffer size " + actualBufferSize);
            }
            long bytesSent = copyStream(bin, out, actualBufferSize);
            if (jiLogManager.isTrace(24)) {
                log("Sent " + bytesSent +" bytes");
            }
            out.flush();
            out.close();
        } else {
            if (jiLogManager.isTrace(24)) {
                log ("No stream to send");
            }
        }
    }
    
    /**
     * Copy the input into the output.
     * 
     * @param inStream          - The source stream to read the data from.
     * @param outStream         - the target of the copy operation.
     * @param bufferSize        - the size of the copy buffer in bytes.
     * @return bytesCopied      - the number of bytes copied.
     */
    protected long copyStream(InputStream inStream, OutputStream outStream, int bufferSize) 
        throws FileNotFoundException, IOException {
        // Reads until end of stream and returns the byte count; a null input copies nothing and
        // returns 0. Neither stream is closed or flushed here.
        long bytesCopied = 0L; 
        
        if (inStream != null) {
            BufferedInputStream bin = new BufferedInputStream(inStream);
            byte buf[] = new byte[bufferSize];

            // Buffer to hold file data.
            int bytesRead = 0;
            while (bytesRead > -1) {
                bytesRead = bin.read(buf, 0, buf.length);
                if (bytesRead > -1) {
                    outStream.write(buf, 0, bytesRead);
                    bytesCopied += bytesRead;
                }
            }
        }
        return bytesCopied;
    }

    /**
    * Creates an array of Cookie objects from the cookie header of the request:
    * the "cookie" header for AJAX clients, otherwise the cloned cookie header,
    * falling back to the "cookie" header.
    * 
    * @return Cookie[] An array of Cookie objects, or null if no header was found.
    */
    public static Cookie[] getCookiesFromRequest(HttpServletRequest request, jiLogger logger) {

        // Returns null, not an empty array, when no cookie header is found.
        Cookie[] cookies = null;
        Hashtable hashTable = null;
        Vector cookieVector = null;
        
        String rawCookies;
        // Clients marking themselves as AJAX send their real Cookie header; other clients are read
        // from the CookieClone header.
        if ("AJAX".equals(request.getHeader("X-Client-Type"))) {
            rawCookies = request.getHeader("cookie");
            if (BoolParser.isBlank(rawCookies)) {
                rawCookies = request.getHeader("Cookie");
            }
        } else {
            rawCookies = request.getHeader("CookieClone");
        }
        // Falls back to the ordinary cookie header only when the earlier header is absent, so a
        // blank CookieClone header is still parsed.
        if (rawCookies == null) {
            rawCookies = request.getHeader("cookie");
            if (BoolParser.isBlank(rawCookies)) {
                rawCookies = request.getHeader("Cookie");
            }
        }

        if (rawCookies != null) {
            if (logger != null && jiLogManager.isTrace(24)) {
                logger.log("Found CookieClone header");
            }
            // CookieSupport maps each name to a Vector of its values, and one Cookie is built per
            // value, so a repeated name gives several cookies. Their order follows the Hashtable
            // enumeration, not the header.
            hashTable = CookieSupport.parseCookies(rawCookies, logger);
            cookieVector = new Vector();
            Enumeration names = hashTable.keys();
            while (names.hasMoreElements()) {
                Object name = names.nextElement();
                Vector values = (Vector) hashTable.get(name);
                if (name != null && values != null) {
                    for (int i = 0; i < values.size(); i++) {
                        if (logger != null && jiLogManager.isTrace(24)) {
                            logger.log("Creating cookie name=" + name);
                        }
                        // The Cookie constructor throws IllegalArgumentException for a name the
                        // servlet API rejects, and nothing here catches it.
                        cookieVector.addElement(new Cookie(name.toString(), (String) values.elementAt(i)));
                    }
                } else {
                    if (logger != null && jiLogManager.isTrace(24)) {
                        logger.log("Name or value null: name=" + name);
                    }
                }
            }
            cookies = new Cookie[cookieVector.size()];

            for (int i = 0; i < cookies.length; i++) {
                cookies[i] = (Cookie) (cookieVector.elementAt(i));
            }
            cookieVector.removeAllElements();
        } else {
            if (logger != null && jiLogManager.isTrace(24)) {
                logger.log("No cookie header for CookieClone found.");
            }
        }

        return cookies;
    }

    /**
     * Records a failed document only when a request context exists, the shared writer is open and
     * the dump directory exists. With errorDumpURL set, the template is expanded from the request
     * parameters, URL-encoded, and fetched with the request's cookies; otherwise the document is
     * copied into the dump directory. Every exception is swallowed, so error logging never
     * disturbs the request.
     */
    public static void logDocumentError(RequestContext rcontext, String error, String fileName) {
        try {
            if (rcontext != null && errorDumpWriter != null) {
                String corrId = rcontext.getDocumentId();
                File dir = new File (errorDumpPath);
                if (dir.exists() && dir.isDirectory()) {
                    if (errorDumpURL != null) {
                        // Missing template parameters only produce warnings because
                        // throwExceptions is false, and logging goes to the error dump writer.
                        String url = expandTemplate(errorDumpURL, rcontext.getParameters(), null, true, false);
                        fetchUrl(rcontext, url, new WriterLogger(errorDumpWriter));
                        errorDumpWriter.println(BoolParser.getTimestamp() + ": error with document " + corrId +": " + error);
                        errorDumpWriter.flush();
                    }
                    else if (fileName != null) {
                        File f = new File (dir, corrId);
                        // The document id becomes a file name, so a name that resolves outside the
                        // dump directory, such as one containing "..", is not copied.
                        if (!isInsideFolder(dir, f)) {
                            return;
                        }
                        String fn = f.getAbsolutePath();
                        // Picks a free name: a numeric extension n is replaced by n + 1, and any
                        // other name gets ".1" appended, so an id abc that is taken moves on to
                        // abc.1 and then abc.2.
                        while (f.exists()) {
                            // We've failed on a doc already, so store the current one as corrId.1 or corrId.x+1
                            String extension = MimeTypes.getExtension(f.getName());
                            try {
                                int ext = Integer.parseInt(extension);
                                ext ++;
                                fn = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf(extension)) + ext;
                            }
                            catch (NumberFormatException nfe) {                      
                                fn = f.getAbsolutePath() + ".1";
                            }
                            f = new File (fn);
                        }
                        // The source file is copied, not moved, and the chosen name is written to
                        // the log line.
                        DataSource.copy(fileName, fn, "docerr", "docerr");                   
                        errorDumpWriter.println(BoolParser.getTimestamp() + ": error with document " + corrId +", saved as " + fn + ": " + error);
                        errorDumpWriter.flush();
                    }
                }
                
            }
        }
        catch (Exception e) {              
        }
    }
    
    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first. A
     * separator is appended to the base so that /dump2/x does not count as inside /dump, and the
     * directory itself, /dump compared with /dump/, is rejected.
     */
    private static boolean isInsideFolder(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Sends a GET to the URL and discards the answer. Only HTTP connections are used, redirects
     * are not followed and the request's cookies are forwarded. Every IOException, including a
     * malformed URL, is ignored.
     */
    protected static final void fetchUrl(RequestContext rcontext, String fetchUrl, jiLogger log) {
        try {
            URL url = new URL(fetchUrl);
            URLConnection connection = url.openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection conn = (HttpURLConnection) connection;
                conn.setInstanceFollowRedirects(false);

                // Forward the request's cookies
                addCookies(conn, rcontext.getCookies(), log);
                conn.connect();
                
                try {
                    // Reading the response code makes the request actually complete; the body is
                    // never read.
                    conn.getResponseCode();
                } 
                finally {
                    // Purposely ignore read failure
                    try {
                        // getInputStream throws for an error status, so the input and error
                        // streams are closed in separate try blocks and the connection is
                        // disconnected in either case.
                        if (conn.getInputStream() != null) {
                            conn.getInputStream().close();
                        }
                    } catch (IOException e) {
    
                    }
                    try {
                        if (conn.getErrorStream() != null) {
                            conn.getErrorStream().close();
                        }
                    } catch (IOException e) {
    
                    }
                    conn.disconnect();
                }
            }
        }
        catch (IOException e) {
            
        }
    }
    
    /**
     * A licensePath parameter is resolved against the servlet context and must exist. Then
     * ServerSupport searches that path, the WEB-INF folder and the class loader for a license
     * file. No file, or any other failure, becomes a LicenseError whose text falls back to the
     * exception's toString when it has no message.
     */
    private LicenseSession findAndLoadLicense(Properties servletProperties, ServletConfig paramServletConfig, ClassLoader classLoader, String logName,
    ServerControl serverContext) throws LicenseError {
        try {
            String licensePath = ServerProperties.getString(servletProperties, "licensePath", null);
            
            // Applies the license flag from the servlet properties to DocumentFlags before the
            // search starts.
            applyProperty(DocumentFlags.LICENSE_FLAG, servletProperties, null, logName);   

            if (!StringUtil.isEmptyString(licensePath)) {
                File licResourceFile = ServletPaths.resolveServletFile(licensePath, getServletContext(), this.serverContext.getLogger(true),
                        true, false, false, "License Path");

                if (licResourceFile == null) {
                    throw new LicenseError("Invalid supplied license path: " + licensePath);
                }
                licensePath = licResourceFile.getAbsolutePath();
            }
            
            // Search for either a license file or supplied license code
            URL defaultLicenseURL = ServletPaths.resolveServletUrl("WEB-INF", getServletContext(), this.serverContext.getLogger(true),
                    jiLogManager.isTrace(11), false, false, "Default License Path");

            File defaultLicenseDir = new File(defaultLicenseURL.getFile());

            String filePath = ServerSupport
                    .findLicenseFile(licensePath, defaultLicenseDir != null ? defaultLicenseDir.getAbsolutePath() : null, classLoader, logName, serverContext);
            // Load the license:
            if (filePath != null) {
                serverContext.log2("License File used is located at " + filePath, false);
                return loadLicense(filePath);
            } else {
                throw new LicenseError("No license found.");
            }
        } catch (LicenseError e) {
            throw e;
        } catch (Exception e1) {
            String message = e1.getMessage();
            if (message == null) {
                message = e1.toString();
            }
            throw new LicenseError(message);
        }
    }

    /**
     * Fetch preferred language local
     * @param request
     * @return the language, "en" if the request gives none
     */
    public String getRequestLanguage(HttpServletRequest request) {
        
        // Returns the raw Accept-Language value, which may be a whole list with weights;
        // X-Client-Language is used when it is empty, and "en" when both are empty.
        String language = null;
        language = (request.getHeader("Accept-Language"));
        if (StringUtil.isEmptyString(language)) {
            language = request.getHeader("X-Client-Language");
        }
        if (StringUtil.isEmptyString(language)) {
            language = Locale.ENGLISH.toString();
        }
        return language;
    }
    
    /**
     * Adds the header only when version information is loaded and valid; both missing cases are
     * logged. It must be called before the response body is written.
     */
    protected void sendVersionHeader(HttpServletRequest request, HttpServletResponse response) {
        if (versionInfo != null) {
            if (versionInfo.isValid()) {
                response.addHeader("X-Server-Version", versionInfo.getVersion(true, true));
            } else {
                log ("Could not send version info to client as not set.");
            }
        }
        else {
            log ("Could not send version info to client as no version info defined.");
        }
    }
    
    /**
     * Checks the license for the given request.
     * @param requestContext client request
     * @throws LicenseError error message on failure  
     */
    protected final void checkLicense(RequestContext requestContext) throws LicenseError {
        // A request passes only when checkRequest returns no error and the license is active; then
        // onLicenseAccepted runs and may still reject the request by throwing. A null license
        // always throws.
        if (license != null) {
            String error = license.checkRequest(requestContext.getCodebase(), requestContext.getEncoding());
            if (error == null && license.isActive()) {
                onLicenseAccepted(license, requestContext);   
                return;
            }
            String msg = "The license is invalid for this request. " + error;
            
            throw new LicenseError(msg);
        } else {
            throw new LicenseError("The license is not initialized.");
        }
    }
    
    /**
     * May return null when license loading failed during init.
     */
    protected final LicenseSession getLicense () {
        return license;
    }
    
    /**
     * Template method invoked by {@link #checkLicense(RequestContext)} once the license accepted the request.
     * @param licenseSession
     * @param requestContext
     * @throws LicenseError
     */
    protected void onLicenseAccepted(LicenseSession licenseSession, RequestContext requestContext) throws LicenseError {
    }
    
    /**
     * A context attribute holding some other type aborts init with ServletException. When the
     * attribute is absent, a new handler is built for this servlet's log and passed to
     * registerConversationHandler; this method does not store it in the context itself.
     */
    private synchronized ConversationManager getOrCreateConversationManager(ServletContext context, String resourcePath)
        throws ServletException {
        
        Object manager = context.getAttribute("galranix.remote.conversation.marshall");
        ConversationHandler result = null;
        if (manager instanceof ConversationHandler) {
            result = (ConversationHandler) context.getAttribute("galranix.remote.conversation.marshall");
        }
        else {
            if (manager != null) {
                throw new ServletException("Conversation Marhsall Key (galranix.remote.conversation.marshall) has invalid object associated to it:  "+manager);
            }
            else {
                result = new ConversationHandler (resourcePath, logName);
                registerConversationHandler(result);
            }
        }
        return result;
    }
    
    /**
     * Checks that the client version matches the resources; on a mismatch a version error
     * message is written to the client's response writer.
     * @param resourceIds the resources to check
     * @param requestContext Request context containing details of request
     * @return true if the check passed
     * @throws IOException
     */
    protected boolean checkResources(int[] resourceIds, RequestContext requestContext) throws IOException {
         
        // On a mismatch, the client gets a message that quotes the client and server versions in
        // the client's language before false is returned; with no response writer nothing is
        // written, but false is still returned.
        boolean result = LicenseChecker.checkResources(logName, resourceIds, requestContext.getClientVersion());
        if (!result) {
            Response writer = requestContext.getResponseWriter();
            if (writer != null) {
                writer.writeHeaders();
                writer.sendMessage(10, -100, 
                        MessageLookup.getMessage(1695, new String[]{requestContext.getClientVersion(), versionInfo.getVersion(false, true)}, requestContext.getClientLanguage(), requestContext.getEncoding()));
                writer.finish();
            }
        }
        return result; 
    }

    /**
     * Sends HTTP error 500 with the error message to the client.
     * @param requestContext Request context containing details of request
     * @param s The error
     * @return boolean true if the response was sent.
     * @throws IOException
     */
    protected boolean sendErrorResponse(RequestContext requestContext, MessageException s) throws IOException {
        // Returns false instead of throwing when sendError fails, for example because the servlet
        // API rejects sendError once the response is committed; the failure is logged.
        boolean result = true;
        try {            
            requestContext.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, s.getMessageWithParentId(requestContext.getClientLanguage()));
        } catch (Exception e1) {
            result = false;
            log ("Unable to send error response error to client", e1);
        }
        return result;
        
    }
    
    /**
     * Tells whether the exception, or one of its causes, is a {@link SocketException}.
     * @param exception the exception to check
     * @return boolean - true for a client disconnect.
     */
    protected boolean isClientDisconnect(Exception exception) {
        // Walks the cause chain until it finds a SocketException, stopping at a cause that is not
        // an Exception. A ServletException caused by an IOException caused by a SocketException
        // returns true.
        boolean isDisconnect = false;
        if (exception instanceof SocketException) {
            isDisconnect = true;
        } else {
            Exception e = exception;
            Throwable t;
            while ((t = e.getCause()) != null) {
                if (t instanceof SocketException) {
                    isDisconnect = true;
                    break;
                } else if (!(t instanceof Exception)) {
                    break;
                }
                e = (Exception) t;
            }
        }
        return isDisconnect;
    }
    
    /**
     * @param maxThreads - size of processing pool
     */
    protected void initStreamerClient(int maxThreads) {
        // maxThreads sizes the processing pool of the request factory, which also receives this
        // servlet, its properties and its name.
        requestHandler = new RequestContextFactory (maxThreads, this, getProperties(), getServletName());
    }
    
    /**
     * Called when a new conversation handler is created; this base does nothing with it.
     */
    protected void registerConversationHandler (ConversationHandler ch) {
        
    }
    
    /**
     * Loads the class by its fully qualified name and creates it with its no-argument constructor.
     * Each failure, including a class that is not an HttpServlet, is reported as
     * IllegalArgumentException.
     */
    private HttpServlet instantiateServlet(String commandShortName) {
        
        Class servletClass = null;
        
        try {
            servletClass = Class.forName(commandShortName);
            return (HttpServlet) servletClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage());
        }  
        catch (ClassCastException e) {
            throw new IllegalArgumentException (commandShortName +" is not a subclass of javax.servlet.http.HttpServlet");
        }

    }
     
    /**
     * Returns null for a command string without the prefix tested below. The URL host names the
     * class to load; the created servlet is initialised with the config and registered with
     * Handler under "host/servletName", so class a.B in servlet Main gives "a.B/Main".
     */
    protected HostingInfo  startServlet(String instanceId, jiServletConfig servletConfig, String commandString) 
        throws ServletException {
        
        HostingInfo responseInfo = null;
        String formattedName = null;
        HttpServlet hostedServlet = null;
        try {
           
                if (commandString.startsWith("daejaservlet")) { 
                    URL entryURL = UrlFactory.toUrl(commandString);
                    boolean doStream = false;
                    if (entryURL != null) {
                        hostedServlet = instantiateServlet(entryURL.getHost());
                        hostedServlet.init (servletConfig);    
                        formattedName = entryURL.getHost() + '/' + getServletName();

                        if (hostedServlet instanceof AbstractStreamerServlet) {
                            // Streaming is enabled only for hosted streamer servlets whose
                            // serverContext reports a connection.
                            doStream = ((BaseServlet)hostedServlet).serverContext.isConnected();
                        }
                        responseInfo = new HostingInfo (instanceId, formattedName, commandString, doStream, hostedServlet instanceof ModuleRequestHandler);
                        Handler.registerServlet (formattedName, hostedServlet);
                        registered = true;
                    }
                    else {
                        // UrlFactory returned no URL, which happens when the URL scheme has no
                        // protocol handler, so the message names the JVM option that registers
                        // one.
                        throw new ServletException ("Invalid URL or missing resources:  "+commandString+".  Add java option to startup script:  -Djava.protocol.handler.pkgs=ji.server.protocol");
                    }
            }
        }
        catch (Exception e) {
            // A ServletException is rethrown as is after the hosted servlet, if one was created,
            // is destroyed; any other exception, including the IllegalArgumentException from
            // instantiateServlet, is wrapped in a ServletException naming the command.
            if (e instanceof ServletException) {
                if (hostedServlet != null) {
                    hostedServlet.destroy();
                }
                throw (ServletException) e;
            }
            else {
                throw new ServletException ("Unable to load servlet for " + commandString, e);
            }
        }
        return responseInfo;
    }

    /**
     * Starts the servlet without an instance id and returns the HostingInfo id, or null when the
     * command was not handled.
     */
    protected String startServletAndGetName(jiServletConfig servletConfig, String commandString)
        throws ServletException {
        
        String formattedName = null;
        HostingInfo responseInfo = startServlet(null, servletConfig, commandString);
        if (responseInfo != null) {
            formattedName = responseInfo.getId();
        }
        return formattedName;
    }

    public boolean createFormattedMessage() {
        return true;
    }

}
