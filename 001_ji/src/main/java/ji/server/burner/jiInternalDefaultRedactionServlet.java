package ji.server.burner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.burn.jiBurnFailedException;
import ji.burn.jiBurnableDocument;
import ji.burn.jiBurnerEvent;
import ji.filter.output.jiUnknownImageWriterException;
import ji.logging.jiLogger;
import ji.parser.xml.tag.jiDocumentParameterNode;
import ji.parser.xml.tag.jiEncValue;
import ji.parser.xml.tag.jiMessageNode;
import ji.server.burner.xml.jiBurnSpecNode;
import ji.server.util.cl.ClassLoaderPropertySetter;
import ji.server.util.cl.XMLTransformerFactory;
import view.util.BurnParameters;
import view.util.SystemSettings;
import view.util.StringUtil;
import view.util.XmlDocument;

import startji.logging.jiLogManager;

/**
 * Servlet that burns annotations (redactions) into repository documents and
 * returns the result to the client, either directly or via a streamer servlet.
 */
public class jiInternalDefaultRedactionServlet extends app.streamer.servlet.BaseStreamerServlet implements ClassLoaderPropertySetter
{
    // Servlet class serial number
    private static final long serialVersionUID = 6375386855765125037L;

    // Client version checked against incoming requests
    private static final int[] supportedVersions = { 1, 1, 194 };
    
    // servlet name
    private String servletName;

    // Forcefully override Domain/port for templates
    private String remapHostSearch, remapHostReplace;
    
    // Is detailed logging enabled?
    private boolean detailedLogging = false;  // Use ExtendedLogging object

    // Is it server-client logging?
    private boolean serverClientLogging;
    
    // Path to post-burn image cache
    protected String finalImagePath;

    // prototype URL of the streamer servlet
    private String streamerURL = null;

    // Type of response to send
    private String redactionResponseType;

    // is the burner running in document id mode?
    private boolean documentIdMode;

    // should TIFF redactions be done in colour?
    private boolean tiffSaveColor = false;

    // algorithm used in TIFF saving
    private String tiffSaveFormat = "lzw";

    // JPEG quality for use in TIFF
    private String tiffJpegWriteQuality;

    // If specified, set PDF-to-PDF burning
    private int pdfToPdfMode;

    // If specified, enable DOCX/PPTX-to-PDF burn-to-document
    private int docxToPdfMode;
    private int pptxToPdfMode;

    // memory threshold (bytes) handed to the burner entry factory
    private long highMemTrigger = 102400;

    // save bitonal TIFF output with G4 compression?
    private boolean tiffSaveMonoG4 = false;

    // Registry object for active redactionIds
    private RedactionRegistry redactionController;
    
    // header for burn-related information
    final String customParamHeaderName = "X-Custom-Param";
    
    // Name of this burner instance
    private String burnerName;
    
    /**
     * Creates an instance of this servlet using the default burner name
     */
    public jiInternalDefaultRedactionServlet() {
    	this(null);
    }
    
    /**
     * Creates an instance of this servlet.
     * 
     * @param systemName Instance name to provide for this servlet
     */
    public jiInternalDefaultRedactionServlet(String systemName) {
    	super();
    	
    	burnerName = systemName;
    }
    
    /**
     * Initialise servlet defaults.  Further servlet initialisation
     * occurs in {@link #initSubParameters initSubParameters}.
     * 
     * @param config Servlet initialisation parameters
     * 
     * @see #initSubParameters(ServletConfig) 
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // Initialise additional system components
        XMLTransformerFactory.initialiseTransformerFactory(this);
    } //init(ServletConfig)

    /**
     * Initialise servlet parameters extracted from the servlet configuration.
       <br><br>
       Configuration inputs in the servlet configuration include:
     <ul>
       <li><b>detailedLogging</b> -- enable/disable extended logging (defaults to <b>false</b>)</li>
       <li><b>serverClientLogging</b> -- enable/disable client directed error logging (defaults to <b>false</b>)</li>
       <li><b>remapHostSearch</b> -- search pattern for forced host rewrites on specified resource URLs
             (must be used in conjunction with the <b>remapHostReplace</b> configuration)</li>
       <li><b>remapHostReplace</b> -- replacement strings to be used in the resource URL for any
             <b>remapHostSearch</b> matches</li>
       <li><b>streamerURL</b> -- prototype URL for the streamer servlet (defaults to <b>null</b>)</li>
       <li><b>finalImagePath</b> -- path to use for the final pages</li> 
       <li><b>tiffSaveColor</b> -- enable/disable colour rendering for TIFF resources</li>
       <li><b>tiffSaveMonoG4</b> -- enable/disable G4-compressed bitonal output</li>
       <li><b>tiffSaveFormat</b> -- format to save output TIFF images in:  one of <b>lzw</b> (default)
             or <b>jpeg</b></li>
       <li><b>tiffJpegWriteQuality</b> -- if <b>tiffSaveFormat</b> is <b>jpeg</b>, sets the compression
             quality level used (defaults to <b>80</b>)</li>
       <li><b>pdfToPdf</b> -- enable/disable burning of PDF documents to PDF</li>
       <li><b>docxToPdf</b> -- enable/disable conversion and burning of DOCX documents to PDF</li>
       <li><b>pptxToPdf</b> -- enable/disable conversion and burning of PPTX documents to PDF</li>
       <li><b>redactionResponseType</b> -- response type; falls back to <b>burnResponseType</b>,
             which defaults to <b>statusOnly</b></li>
       <li><b>highMemTrigger</b> -- memory threshold in bytes</li>
       <li><b>documentIdMode</b> -- enable/disable document id mode (defaults to <b>true</b>)</li>
       <li><b>docIdPrototype</b> -- template for the source document locator, required in document id mode</li>
     </ul>
     * 
     * @param config Servlet initialisation parameters
     * 
     * @return Initialisation OK?
     * 
     * @see #init(ServletConfig)
     * @see #setDefaultProperties
     */
    @Override
    public boolean initSubParameters(ServletConfig config) throws ji.server.util.InitException, javax.servlet.ServletException
    {
        int endStatus = 0;
        boolean initOK = super.initSubParameters(config);

        // return success/failure
        if (initOK)
        {
            setInitialisationPhase(2);

            // get server name for integration
            this.servletName = config.getServletName();
            
            // prepare for redaction requests
            redactionController = new RedactionRegistry();

            Properties parameters = getProperties();
            // did we get a parameter block?
            if (parameters != null)
            {
                String paramValue;
                
                // get the detailed logging flag
                this.detailedLogging = false;
                paramValue = ji.server.util.PropertyUtil.getString(parameters, "detailedLogging", null);
                if (paramValue != null)
                    this.detailedLogging = paramValue.equalsIgnoreCase("true");
                
                // Get enhanced client-server logging directions
                paramValue = ji.server.util.PropertyUtil.getString(parameters, "serverClientLogging", null);
                this.serverClientLogging = (paramValue == null) ? false :
                        (paramValue.equalsIgnoreCase("true"));
                
                // Get host replacement directives from the configuration
                this.remapHostSearch = ji.server.util.PropertyUtil.getString(parameters, "remapHostSearch", null);
                this.remapHostReplace = ji.server.util.PropertyUtil.getString(parameters, "remapHostReplace", null);
                
                // Retrieve the streamer (if any)
                this.streamerURL = ji.server.util.PropertyUtil.getString(parameters, "streamerURL", null);
                
                // final image cache path
                this.finalImagePath = ji.server.util.PropertyUtil.getString(parameters, "finalImagePath", null);
                
                // default direction of the TIFF save method
                tiffSaveColor = ji.server.util.PropertyUtil.getBoolean(parameters, "tiffSaveColor", tiffSaveColor);
                 
                // retrieve the TIFF saving directives
                tiffSaveMonoG4 = ji.server.util.PropertyUtil.getBoolean(parameters, "tiffSaveMonoG4", tiffSaveMonoG4);
                tiffSaveFormat = ji.server.util.PropertyUtil.getString(parameters, "tiffSaveFormat", tiffSaveFormat);
                // only support lzw & jpeg
                if (!"lzw".equals(tiffSaveFormat) && !"jpeg".equals(tiffSaveFormat))
                {
                    endStatus++;
                    log("Invalid tiffSaveFormat:  only lzw and jpeg supported");
                }
                this.tiffJpegWriteQuality = ji.server.util.PropertyUtil.getString(parameters, "tiffJpegWriteQuality", "80");
                // Ensure it's between 0-100, exclusive
                int jpegQuality = Integer.parseInt(tiffJpegWriteQuality);
                if (jpegQuality <= 0 || jpegQuality >= 100)
                {
                    endStatus++;
                    log("Invalid JPEG write quality - must be an integer between 0 and 100.");
                }
                
                // Retrieve PDF mode settings
                if (parameters.containsKey("pdftopdf"))
                    pdfToPdfMode = ji.server.util.PropertyUtil.getBoolean(parameters, "pdfToPdf", false) ? 1 : 0;
                else
                    pdfToPdfMode = -1; /* Undefined */
                if (parameters.containsKey("docxtopdf"))
                    docxToPdfMode = ji.server.util.PropertyUtil.getBoolean(parameters, "docxToPdf", false) ? 1 : 0;
                else
                    docxToPdfMode = -1; /* undefined */
                if (parameters.containsKey("pptxtopdf"))
                    pptxToPdfMode = ji.server.util.PropertyUtil.getBoolean(parameters, "pptxToPdf", false) ? 1 : 0;
                else
                    pptxToPdfMode = -1; /* undefined */
                
                this.redactionResponseType = ji.server.util.PropertyUtil.getString(parameters, "redactionResponseType", null);
                if (this.redactionResponseType == null)
                {
                    this.redactionResponseType =
                            ji.server.util.PropertyUtil.getString(parameters, "burnResponseType", "statusOnly");
                }
                
                // Read the high memory use criteria
                highMemTrigger = ji.server.util.PropertyUtil.getByteSize(parameters, "highMemTrigger", (long) 102400, "bytes",
                        (long) 102400, this);
                
                // docId mode support
                documentIdMode = ji.server.util.PropertyUtil.getBoolean(parameters, "documentIdMode", true);
                if (documentIdMode)
                {
                    log("Burner is running in docId mode");
                    String prototype = ji.server.util.PropertyUtil.getString(parameters, "docIdPrototype", null);
                    if (prototype == null)
                    {
                        endStatus++;
                        log("Configuration error: no docIdPrototype specified");
                    }
                    else
                        log("docIdPrototype specified as " + prototype);
                } // documentIdMode is true
                
                // Streamer specified?
                if (this.streamerURL != null)
                {
                    // check to see if this is a valid URL
                    try
                    {
                        new URL(this.streamerURL);
                        log("Using streamer with prototype URL=" + this.streamerURL);
                    }
                    catch (Exception e)
                    {
                        endStatus++;
                        log("Supplied streamerURL is invalid");
                    }
                }
                else
                    log("Not using streamer.");
                
                // don't allow search criteria without replacement
                if (remapHostSearch != null && remapHostReplace == null)
                {
                    endStatus++;
                    log("remapHostSearch parameter specified without a corresponding remapHostReplace");
                }
                
            } // parameters is non-null
  
        } // base initialisation was OK
        
        return (endStatus == 0);
        
    } //initSubParameters(ServletConfig)

    /**
     * Returns the configuration directory context key; a named burner uses its own name.
     */
    @Override
    protected String getConfigDirContextKey()
    {
        // If running as a named burner, we need to use the unique burner name
        Object result = null;
        
        if (burnerName == null)
            result = super.getConfigDirContextKey();
        else
            result = burnerName;
        
        return (String) result;
    }

    /**
     * Respond to a GET request from the client.
       <br><br>
     * If no parameters are supplied with the request, a status page showing that the servlet
     * is running is returned.  Otherwise the request is handled as a redaction request.
       <br><br>
     * @param request servlet request
     * @param response servlet response
     * 
     * @see #headAction
     * @see #handleRedaction
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // Did we receive any parameters?
        int paramCount = request.getParameterMap().size();
        if (paramCount == 0)
        {
            // no, return the standard server status note
            sendVersionHeader(request, response);
            
            PrintWriter writer = new PrintWriter(response.getOutputStream(), true);
 
            // version reported when no version information is available
            String versionString = "0.0.0";
        
            // if we have good version info, use it
            if (this.versionInfo != null)
                versionString = this.versionInfo.getVersionString(false, true);
            
            // output the status message
            writer.println("<h1>Burner servlet version " + versionString + " is running</h1>");                       
        } //request has no parameters
        else
        {
            // must have a request to process, parse it
            handleRedaction(request, response);
        } //request has parameters, process them
    } //doGet(HttpServletRequest, HttpServletResponse)

    /**
     * Responds to redaction requests posted by the client.  Multipart form posts are not
     * supported and are answered with an HTTP 400 status.
     * 
     * @param request servlet request
     * @param response servlet response
     * 
     * @see #handleRedaction
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        try
        {
            // Dump request parameters if requested
            if (jiLogManager.isTrace(19))
                ji.server.util.RequestLogger.logSelected(request, this, true, true, true, true, false);
    
            // grab the content type and see what we have for information
            String contentType = request.getHeader("Content-Type");
            if (contentType != null && !contentType.startsWith("multipart/form-data"))
                // pass the request to the redaction set up
                handleRedaction(request, response);
            else
                // request is invalid
                response.sendError(javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST);
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    } //doPost(HttpServletRequest, HttpServletResponse)

    /**
     * Pre-process and handle the request as an annotation burn request.
     * 
     * @param request servlet request
     * @param response servlet response
     * 
     * @see #serveRequest
     */
    protected void handleRedaction(HttpServletRequest request, HttpServletResponse response)
            throws ServletException
    {
        // Extract header and validate against a required header value if one is requested
        String hdrToCheck = getRequestLanguage(request);
        
        try
        {
            boolean internalSession = getRepositoryDocumentManager().isShared() && allowsAnonymous();

            String redactionId = buildDocId(request, internalSession);

            request.setAttribute("GALRANIX_redactionController", redactionController);

            app.streamer.servlet.BurnerRequestHandler clientRequest =
                    new app.streamer.servlet.BurnerRequestHandler(redactionId, request, response, this);
        
            clientRequest.setIdParameter("redactionId");
            clientRequest.setOwnerName(this.servletName);
            if (clientRequest != null && isSupportedVersion(supportedVersions, clientRequest))
                serveRequest(request, response, clientRequest);
        }
        catch (Exception e)
        {
            log("Caught exception: " + e.getMessage());
            jiLogManager.handleException(logName, e);

            // Send a basic error
            sendError2(request, response, e.getMessage(), e, hdrToCheck);
            
            // Send the exception if required
            if (propagateExceptions())
                throw new ServletException(e);
        } //exception thrown while setting up the redaction
    } //handleRedaction(HttpServletRequest, HttpServletResponse)

    /**
     * The version lock for a client that names its version; one that names none (the queued
     * redaction's uploader) is served as a client of unknown version.
     */
    private boolean isSupportedVersion(int[] versions, ji.streamer.client.RequestContext client) throws IOException
    {
        return client.getClientVersion() == null || checkResources(versions, client);
    }

    
    /**
     * Local utility routine to compute the first unused custom parameter.
     * 
     * @param response Servlet response to examine
     * 
     * @return index to use, first that does not already exist in the response
     */
    private final int nextCustomParamIndex(HttpServletResponse response) {
    	int result = 1;
    	
    	if (response != null) {
    		while (response.containsHeader(customParamHeaderName + result))
    			result++;
    	}
    	
    	return result;	
    }
    
    /**
     * Sends the document to the client via the streamer servlet.  The streamer URL is built
     * from the configured prototype and the request parameters; any request body is forwarded
     * to the streamer and the streamer's response is copied back to the client.
     * 
     * @param response servlet response
     * @param context client request context
     * 
     * @return false if the streamer could not be used before any data was transferred
     */
    private final boolean sendViaStreamer(HttpServletResponse response,
                                          app.streamer.servlet.BurnerRequestHandler context)
    throws IOException
    {
        // has data transfer to or from the streamer begun?
        boolean anyBytesWritten = false;
        // the streamer is always tried once its URL is built
        boolean streamerAllowed = true;
        // does the URL already carry a query string?
        boolean paramsExist = false;
        
        // streamer connect URL
        String sURL = "";
        // connection we're using to talk to streamer
        URLConnection conn = null;
        
        // Copy in a new map of the request
        Map params = new HashMap(context.getRequest().getParameterMap());

        // Provide a page number
        if (params.get("page") == null)
            params.put("page", "1");  /* first page implied */
      
        try
        {
            // get the URL with the same parameters
            sURL = app.streamer.servlet.AbstractStreamerServlet.expandTemplate(streamerURL, params, null, true, false);
            if (StringUtil.isEmptyString(sURL))
            {
                log("No streamer URL supplied");
                return false;
            }
            if (sURL.indexOf('?') != -1)
                paramsExist = true;
       
            // Additional parameters passed through to the streamer
            String[] paramKeys = {
                "bulkresourcerequest",
                "resource",
                "sresource",
                "page",
                "mode",
               };
            
            HttpServletRequest srq = context.getRequest();
            for (int i = 0; i < paramKeys.length; i++) {
            	String key = paramKeys[i];
                if (srq.getParameter(key) != null) {
               	    String separator = "&";
               	    if (!paramsExist) {
               	    	paramsExist = true;
               	    	separator = "?";
               	    }
               	    sURL += separator + key + "=" + URLEncoder.encode(srq.getParameter(key), "UTF-8");
               	}
            }
        }
        catch (ParseException pe)
        {
            throw new IOException("Unable to construct streamer URL");
        }
        
        // Copy all the request parameters into the URL
        if (params != null)
        {
            boolean isFirstParam = paramsExist == false;
            Set keys = params.keySet();
            for (Iterator i = keys.iterator(); i.hasNext(); )
            {
                String key = null;
                String[] value = null;
                Object nextValue = null;
                
                // Get the next key and the object from the map
                key = (String) i.next();
                nextValue = params.get(key);
                
                // Figure out what we have
                if (nextValue instanceof String)
                    // string, make it into an array so the code down below can be consistent
                    value = new String[] { (String) nextValue };
                else
                    if (nextValue instanceof String[])
                        // its already an array, so just use it
                        value = (String[]) nextValue;
                
                if (key != null && value != null)
                {
                    // each value is processed one by one
                    for (int j = 0; j < value.length; j++)
                    {
                        // add the '&' or '?' as needed, first begins with '?', others with '&'
                        sURL += ((isFirstParam) ? "?" : "&") + URLEncoder.encode(key, "UTF-8") + "="
                                + URLEncoder.encode(value[j], "UTF-8");
                        isFirstParam = false;
                    } // output each key=value pair
                } //key-value pair is non-null
                
                isFirstParam = false;
      
            } //for each result
        } //params is non-null

        if (streamerAllowed)
        {
            log("Attempting to send file to client via streamer with URL " + sURL);
            try
            {
                URL url = new URL(sURL);
                log("Calling " + url);
                conn = url.openConnection();
                
                if (conn instanceof HttpURLConnection)
                {
                    HttpURLConnection httpConn = (HttpURLConnection) conn;

                    // Pass through client-supplied cookies
                    app.streamer.servlet.AbstractStreamerServlet.addCookiesWithHeader(httpConn, context.getCookies(),
                            "CookieClone", this);

                    // Forward any request body to the streamer
                    StringBuffer bufData = readRequestBody(context.getRequest());
                    if (bufData != null && bufData.length() > 0)
                    {
                    	log("We have bulk data to write");
                    	InputStream is = new
                    			ByteArrayInputStream(bufData.toString().getBytes("ISO-8859-1"));
                    	if (is != null)
                    	{
                    		try
                    		{
                    			conn.setDoOutput(true);
                    			conn.setRequestProperty("Content-Type", "text/plain");
                    			conn.setRequestProperty("Content-Length",
                    					Integer.toString(bufData.length()));
                    			OutputStream toStreamerOutput =
                    					conn.getOutputStream();
                    			byte[] pageCopyBuffer = new byte[8192];
                    			anyBytesWritten = true;
                    			int n = 0;

                    			// Copy the data to it
                    			while (n > -1)
                    			{
                    				n = is.read(pageCopyBuffer, 0, pageCopyBuffer.length);
                    				if (n > -1)
                    					toStreamerOutput.write(pageCopyBuffer, 0, n);
                    			}
                    			if (toStreamerOutput != null)
                    			{
                    				toStreamerOutput.flush();
                    				toStreamerOutput.close();
                    			}
                    		}
                    		finally
                    		{
                    			if (is != null)
                    				is.close();
                    		}
                    	}
                    }

                    httpConn.connect();
        
                    // get the response code from the streamer
                    int responseCode = httpConn.getResponseCode();
                    log("Reponse: " + responseCode);
                    
                    switch (responseCode)
                    {
                        case HttpURLConnection.HTTP_OK:
                            
                        	// First free custom header index
                        	int headerNumber = nextCustomParamIndex(response);

                    		Map headerFields = conn.getHeaderFields();
                        	if (headerFields != null)
                        	{
                        	    for (Iterator h = headerFields.keySet().iterator(); h.hasNext();)
                        	    {
                        	        String headerName = (String) h.next();
                        	        String headerValue = conn.getHeaderField(headerName);
                        	        if (headerName != null && headerValue != null) {
                        	        	
                        	        	if (headerName.indexOf(customParamHeaderName) != -1) {
                        	        		// We need to renumber the header
                        	        		headerName = customParamHeaderName + headerNumber++;
                        	        	}
                        	            response.addHeader(headerName, headerValue);
                        	        }
                        	    } //for each header that we have to send along
                        	} //we have good headers
            
                            int bytesRead = 0;
                            long totalRead = 0;
                            
                            // get a stream from the connection and open it
                            InputStream in = conn.getInputStream();
                            try
                            {
                                int contentLength = conn.getContentLength();
                                if (contentLength != -1)
                                    response.setContentLength(contentLength);
                                int bufferSize = response.getBufferSize();
                                if (contentLength > 0)
                                    // we want the smallest of the content length
                                    // or the buffer length
                                    bufferSize = Math.min(contentLength, response.getBufferSize());
           
                                byte[] buffer = new byte[bufferSize];
           
                                // write directly to the client output stream
                                OutputStream rawOutputStream = response.getOutputStream();
                                anyBytesWritten = true;
                                while (bytesRead > -1)
                                {
                                    // read the next chunk of data from the streamer into our buffer
                                    bytesRead = in.read(buffer, 0, buffer.length);
               
                                    if (bytesRead > -1)
                                    {
                                        rawOutputStream.write(buffer, 0, bytesRead);
                                        totalRead += bytesRead;
                                    }
                                } //while read data

                                // flush the data to the stream and let the servlet finish up
                                rawOutputStream.flush();
                                rawOutputStream.close();
                            }
                            finally
                            {
                                // make sure the data stream is closed for input
                                if (in != null)
                                    in.close();
                            }
                            break;
                            
                        default:
                            log("Invalid response code from streamer: " + responseCode);
                            streamerAllowed = false;
                    } //switch responsetype
                } //we have a valid connection
                else
                {
                    log("Got invalid connection type from streamer");
                    streamerAllowed = false;
                }
            }
            catch (IOException ioe)
            {
                // Only recoverable if no data has been transferred yet
                if (!anyBytesWritten)
                {
                    log("Can't send file to client via streamer: " + ioe.getMessage());
                    jiLogManager.handleException(getLogName(), ioe);
                    return false;
                }
                throw ioe;
            } //connecting to the streamer threw an exception
        } //requested URL could be built
        else
            log("Can't send file to client via streamer");

        return streamerAllowed;
        
    } //sendViaStreamer(HttpServletResponse, BurnClient)

    /**
     * Returns the body of the request, decompressed if it is gzip encoded.
     * @param req the HTTP servlet request
     * @return the payload of the body, or null if there is no input stream.
     */
    private StringBuffer readRequestBody(HttpServletRequest req)
    throws IOException
    {
        StringBuffer responseString = null;
        InputStream tempIS = null;
        InputStream rawIS = req.getInputStream();
        if (rawIS != null)
        {
            if (isGzipEncoded(req))
                tempIS = new GZIPInputStream(rawIS);
            else
                tempIS = rawIS;
        }
        
        if (tempIS != null)
        {
            try
            {
                responseString = new StringBuffer();
                
                int bytesRead = 0;
                byte[] buffer = new byte[1024 * 100];

                while ((bytesRead = tempIS.read(buffer)) != -1)
                    for (int j = 0; j < bytesRead; j++)
                        responseString.append((char)(buffer[j] & 0xff));
            }
            finally
            {
                if (tempIS != null)
                    tempIS.close();
            } //finally the input stream gets closed.
        } //input stream is non-null
        return responseString;
    } //readRequestBody(HttpServletRequest)

    /**
     * Determine if the supplied data stream is compressed and must be unzipped
     * before use.
     * @param request HTTP servet request input
     * @return whether gzip data is present
     */
    private boolean isGzipEncoded(HttpServletRequest request)
   {
        boolean hasGzipEncoding = false;
       if (request != null)
       {
           // is it gzip-encoded?
           String headerValue = request.getHeader("Content-Encoding");
           if (headerValue != null && headerValue.equalsIgnoreCase("gzip"))
               hasGzipEncoding = true;
       }
       return hasGzipEncoding;
   } //isGzipEncoded(HttpServletRequest)

    /**
     * Destroys the servlet instance.
     */
    @Override
    public void destroy()
    {
        super.destroy();
    } //destroy()

    /**
     * Create an entry factory to be used on the servlet.
     * @param license license object
     * @param resourcePath resource path of the burners
     * @param workingPath working (cache) path of the burners
     * @param sharedTempDir shared table handed to the factory
     * @return entry factory instance
     */
    @Override
    protected ji.pool.Poolable createEntryFactory(ji.io.LicenseSession license,
        String resourcePath,
        String workingPath,
        Hashtable sharedTempDir)
    {
        ji.pool.Poolable factory = new BurnConfig(getLogName(),
            license, resourcePath, workingPath, true, this.highMemTrigger, sharedTempDir);
        return factory;
    } //createEntryFactory(LicenseSession, String, String, Hashtable)

    /**
     * Burn the annotations on the document and report the result back to the client.
     *
     * @param response HTTP servlet response object
     * @param streamerClient client request
     */
    public void burnAnnotations(HttpServletResponse response, app.streamer.servlet.BurnerRequestHandler streamerClient)
    {
        // most likely cause of burn error, if an error occurs
        String inputProblem = null;
        
        // Attach servlet resource handling
        streamerClient.setProcessor(handlerFactory);
        
        // set up the response handler that we will use
        ji.server.response.Response responseHandler = streamerClient.getResponseWriter();
        try
        {
            // start the response handler
            responseHandler.writeHeaders();
        
            // Document burner performing the burn
            Burner burn = null;
            // Class to handle burn progress.  Sends status back to the user.
            BurnProgressListener burnSpy = null;
            
            try
            {
                if (jiLogManager.isTrace(3))
                    log("AnnBurner: Starting...");
                
                ji.pool.PoolItem poolItem = null;
                
                try
                {
                    if (jiLogManager.isTrace(3))
                        log("AnnBurner: Obtaining burner...");
          
                    burnSpy = new BurnProgressListener(responseHandler, this, logName);
                  
                    BurnCriteria burnCriteria = new BurnCriteria(streamerClient.getDocumentId(),
                            streamerClient, getRepositoryDocumentManager(), burnSpy);
       
                    poolItem = acquirePoolItem(burnCriteria);
                    
                    if (poolItem instanceof PooledBurner)
                    {
                        Object poolObject = ((PooledBurner) poolItem).acquireDocument();
                        if (poolObject instanceof jiBurnableDocument)
                        {
                            burn = (Burner) poolObject;
                            streamerClient.setOwnerName(burn.getParentId());
                        }
                        else
                            inputProblem = "Retrieval of pool item failed (assignment).";
                    }
                    else
                        inputProblem = "Retrieval of pool item failed.";
                    
                    try
                    {
                        if (burn != null)
                        {
                            if (jiLogManager.isTrace(3))
                                log("AnnBurner: burn library initialised...");
                        
                            ji.res.ResourceManager.register(getRequestLanguage(streamerClient.getRequest()),
                                    burn.getParentId());
                            
                            burn.setExtendedLogging(detailedLogging);
                            view.util.PropertyStore.set(burn.getParentId(), ji.document.DocumentConstants.BURN_LOG_KEY,
                                    view.util.PropertyStore.get(ji.document.DocumentConstants.BURN_LOG_KEY, logName));
                            
                            // enable raw burning
                            burn.setBurnAnyFileFormat(true);
                            
                            if (tiffSaveColor)
                            {
                                Properties imageOutputProperties = new Properties();
                                // set the jpeg compression
                                if ("jpeg".equals(tiffSaveFormat))
                                {
                                    imageOutputProperties.setProperty("tiffVersion", "7");
                                    imageOutputProperties.setProperty("tiffSaveFormat", "jpeg");
                                    imageOutputProperties.setProperty("tiffJPEGWriteQuality",
                                            tiffJpegWriteQuality);
                                }
                                else
                                    imageOutputProperties.setProperty("tiffSaveFormat", "lzw");
                                if (tiffSaveMonoG4)
                                    imageOutputProperties.setProperty("tiffMonoSaveFormat", "g4");
                                
                                try
                                {
                                    burn.setOutputFormat("tiff", imageOutputProperties);
                                }
                                catch (jiUnknownImageWriterException uiwe)
                                {
                                    //do nothing, if the format isn't found
                                }
                            }
                            
                            // Invalid annotations are ignored rather than failing the burn
                            burn.setIgnoreInvalidAnnotations(true);
                            burn.setIgnoreInvalidAnnotations(true);
                            if (jiLogManager.isTrace(3))
                                log("AnnBurner: set ignored empty annotations...");
                        }
                    }
                    catch (Exception e)
                    {
                        // dump errors to terminal and set next error level so result is returned
                        e.printStackTrace();
                        inputProblem = e.toString();
                        
                        jiBurner.sendCompletionFailed(response.getOutputStream(),
                                "Burner initialization failed (" + inputProblem + ")");
                    }
                    
                    if (inputProblem == null)
                    {
                        try
                        {
                            if (jiLogManager.isTrace(3))
                                log("AnnBurner: processing headers");
                            
                            // determine source of burn request for logging info
                            String clientVersion = streamerClient.getClientVersion();
                            if (clientVersion != null)
                            {
                                if (jiLogManager.isTrace(3))
                                    log("AnnBurner: dealing with client version " + clientVersion);
                            }
                            else
                            {
                                if (jiLogManager.isTrace(3))
                                    log("AnnBurner: dealing with unknown client version");
                            }
                            
                            // the burn specification XML
                            String xmlString = streamerClient.getBurnSpec();
                            
                            if (xmlString != null)
                            {
                                if (xmlString.length() > 0)
                                {
                                    try
                                    {
                                        AnnotationBurnHandler eventHandler = new AnnotationBurnHandler(burn,
                                                xmlString, burnSpy, this,
                                                jiLogManager.isTrace(3),
                                                streamerClient, getRepositoryDocumentManager());
                            
                                        ji.parser.xml.XmlParser.parse(eventHandler, new StringReader(xmlString));
            
                                        if (eventHandler.isBurnComplete())
                                        {
                                            if (jiLogManager.isTrace(3))
                                                log("AnnBurner: Burn complete SUCCESS...");
            
                                            responseHandler.sendMessage(10, 200, "");
                                        }
                                        else
                                        {
                                            if (jiLogManager.isTrace(3))
                                                log("AnnBurner: Burn complete FAILURE...");
                                                                            
                                            responseHandler.sendMessage(10,
                                                    streamerClient.getErrorCode(),
                                                    streamerClient.getErrorMessage(getLogName()));
                                        }
                                    }
                                    catch (jiBurnFailedException bfe)
                                    {
                                        // Let the burn error propagate up to the next handler
                                        throw bfe;
                                    }
                                    catch (Exception e)
                                    {
                                    	if (! handleBurnFailure(e, responseHandler, streamerClient)) {
    	                                    jiLogManager.handleException(getLogName(), e);
    	                                
    	                                    responseHandler.sendMessage(10, -100,
    	                                            streamerClient.getErrorMessage(getLogName()));
                                    	}
                                    }
                                } //XML isn't empty
                                else
                                    responseHandler.sendLog(0, "There was an error retrieving the XML from the applet");
                            } //XML isn't null
                            else
                            {
                                // XML wasn't there, note the error
                                responseHandler.sendLog(0, "There was an error retrieving the XML from the applet");
                                responseHandler.sendMessage(10, -100,
                                        streamerClient.getErrorMessage(getLogName()));
                            } //didn't get a valid XML blob from the client
                        }
                        catch (jiBurnFailedException bfe)
                        {
                            if (bfe.isLostSocket())
                            {
                                log("Redaction failed.  " + bfe.getMessage());
                                responseHandler.markClosed();
                            }
                            else
                            {
                                // something about the burner failed, note it for the client
                                responseHandler.sendLog(0, bfe.toString());
                                responseHandler.sendMessage(10, -100,
                                        streamerClient.getErrorMessage(getLogName()));
                            }
                        }
                        catch (Exception e)
                        {
                            // some parsing error occured, note it for the client
                            responseHandler.sendLog(0, "There was an error parsing the XML (" + e.toString() + ")");
                            responseHandler.sendMessage(10, -100,
                                    streamerClient.getErrorMessage(getLogName()));
                        }
                    } //no input problem detected
                    else
                        if (jiLogManager.isTrace(3))
                            log("AnnBurner: init error " + inputProblem);
                }
                finally
                {
                    // ensure the pool item is returned in all cases
                    if (poolItem != null)
                        returnToPool(poolItem);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log("", e);
            }
            catch (Error e)
            {
                e.printStackTrace();
                log("", e);
            }
            finally
            {
                // dispose of the progress listener once the burn is over
                if (burnSpy != null)
                    burnSpy.release();
            }
        
            // Stop the response handler and flush any results back to the client
            responseHandler.finish();
        }
        catch (IOException ioe)
        {
            jiLogManager.handleException(getLogName(), ioe);
        }
        finally
        {
            // dispose this, as its our responsibility to do so
            if (responseHandler != null)
                responseHandler.markClosed();
        }
    } //burnAnnotations(HttpServletResponse, BurnClient)

    /**
     * Serve the request supplied to the servlet from the client.
       <br><br>
     * Mode 200 burns the annotations and reports the result; mode 202 sends the document,
     * via the streamer if one is configured and otherwise (or if the streamer fails) via
     * the default method.  Any other mode is rejected.
     * 
     * @param request servlet request
     * @param response servlet response
     * @param context servlet client entry
     * 
     * @see #burnAnnotations
     * @see #sendViaStreamer
     */
    @Override
    protected void serveRequest(HttpServletRequest request,
        HttpServletResponse response,
        ji.streamer.client.RequestContext context)
    throws ji.net.InvalidRequestException,
    IOException,
    ji.streamer.splitter.SplitterException,
    ServletException,
    ji.server.util.InitException
    {
        // dump request parameters if requested
        if (jiLogManager.isTrace(24))
            ji.server.util.RequestLogger.logDefault(request, this);
  
        // load any profiling information we might have
        loadProfile(context);

        // answer with the startup error if the servlet failed to start
        if (handleStartupError(request, response, getRequestLanguage(context.getRequest()), null))
          return;

        int resultCode = 0;
        try
        {
            // we process non-base actions
            if (!super.handleBaseAction(context) && context instanceof app.streamer.servlet.BurnerRequestHandler)
            {
                app.streamer.servlet.BurnerRequestHandler streamerClient = (app.streamer.servlet.BurnerRequestHandler) context;
            
                if (streamerClient.isResponseAllowed())
                {
                    switch (streamerClient.getRequestType())
                    {
                        case 200:
                            burnAnnotations(response, streamerClient);
                            break;

                        case 202:
                        	int headerIndex = nextCustomParamIndex(response);
                        	response.setHeader(customParamHeaderName + headerIndex,
                        			"burn=true");
        
                            // Use streamer?
                            if (!StringUtil.isEmptyString(streamerURL))
                            {
                                boolean streamerSendWorked = sendViaStreamer(response, streamerClient);
                                if (!streamerSendWorked)
                                {
                                    log("Sending via streamer failed, sending via default method");
                                    
                                    // send it via the usual method
                                    sendWholeDocument((app.streamer.servlet.DocumentCacheEntry) null, response,
                                            (ji.streamer.client.RequestContext) streamerClient);
                                }
                            } //use streamer for output
                            else
                            {
                                log("Sending via streamer not configured, sending via default method");
                                
                                // send it via the usual method
                                sendWholeDocument((app.streamer.servlet.DocumentCacheEntry) null, response,
                                        (ji.streamer.client.RequestContext) streamerClient);
                            }
                            break;

                        default:
                            throw new ji.net.InvalidRequestException("Invalid client request");
                    } //switch the request mode
                }
                else
                {
                    ji.server.response.Response responseEntry =
                            streamerClient.getResponseWriter();
        
                    responseEntry.writeHeaders();
                    responseEntry.sendMessage(10, -100,
                            streamerClient.getErrorMessage(getLogName()));
                    responseEntry.finish();
                }
            }
            
        }
        catch (view.util.ConfigurationException fce)
        {
            // report the faulty configuration to the client
            handleConfigurationError(context, fce);
        }
    } //serveRequest(HttpServletRequest, HttpServletResponse, StreamerClient)

    /**
     * Initialise the repository resource factory so that the servlet is able to construct
     * repositories appropriately.
     * 
     * @param repositoryTypeName type of repository to use, "http" if null
     * @param xmlDoc configuration document
     * @param errorLogger error logging interface
     * @param servletContext servlet context
     * 
     * @return the repository type used.
     */
    @Override
    protected String createRepository(String repositoryTypeName,
    		                          view.util.ConfigStore xmlDoc, jiLogger errorLogger,
    		                          ServletContext servletContext) {

        if (repositoryTypeName == null)
            repositoryTypeName = "http";

        // go make it
        repositoryResourceFactory = ji.server.repository.RepositoryFactoryResolver.createRepositoryResourceFactory(logName,
                repositoryTypeName, xmlDoc, errorLogger, servletContext);

        return repositoryTypeName;
        
    } //createRepository(String, ConfigStore, jiLogger, ServletContext)

    /**
     * Obtain the resource handler for a repository resource.
     * 
     * @param streamerClient object representing the streamer client.
     * @param resource repository resource to handle
     * 
     * @return the resource handler, or null if it could not be obtained.
     */
    public BurnResourceHandler getResourceHandler(app.streamer.servlet.BurnerRequestHandler streamerClient,
    		ji.server.repository.RepositoryDocument resource)
    {
    	BurnResourceHandler handler = null;
    	
    	try {
            BurnResourceStore store = repositoryResourceFactory.getResourceHandler(streamerClient, resource);
            if (store != null)
                handler = new BurnResourceHandler(store, streamerClient);
    	}
    	catch (IOException ioe) {
    		jiLogManager.handleException(getLogName(), ioe);
    	}
    	
    	return handler;
    } //getResourceHandler(BurnClient, RepositoryResource)

    /**
     * Determine whether the server is licensed.
     * 
     * @param license license to check
     * @param option licensed option (not used)
     * 
     * @return whether the license is valid
     */
    @Override
    protected boolean isLicensed(ji.io.LicenseSession license, String option)
    {
        return license.isActive();
    } //isLicensed(LicenseSession, String)

    /**
     * Obtain the server license name used to check for valid licensing.
     * 
     * @return the server-specific license name to check
     */
    @Override
    protected String getServerLicenseName()
    {
        return "Burner";
    } //getServerLicenseName()

    protected long getCacheLifetime()
    {
    	return 0;
    }

    /**
     * Handles a burn failure caused by a transfer exception, returning the redaction id and
     * transfer URL to the client.
     * @param e A burn-related exception requiring handling
     * @param responseHandler The response handler which directs output back to the client.
     * @param streamerClient The current client interface.
     * @return true if a transfer exception was found and handled
     * @throws IOException when socket communications fail with the client
     */
    private boolean handleBurnFailure(Exception e, ji.server.response.Response responseHandler, app.streamer.servlet.BurnerRequestHandler streamerClient)
        throws IOException
    {
        boolean conversationMode = false;
        boolean notifyConsoleProxy =
                "true".equals(streamerClient.getRequest().getHeader("X-Proxy-Redaction"));
        ji.conversation.control.TransferException transferException = null;
        if (! (e instanceof ji.conversation.control.TransferException)) {
            // Follow the cause chain to see if a TransferException was the cause
            Throwable bfCause = null;
            while ((bfCause = e.getCause()) != null) {
                if (bfCause instanceof ji.conversation.control.TransferException) {
                    transferException = (ji.conversation.control.TransferException) bfCause;
                    break;
                }
                else
                    if (bfCause instanceof Exception) {
                        e = (Exception) bfCause;
                    }
                    else
                        // If it isn't an Exception, give up on the search
                        break;
            }
        }
        else
            transferException = (ji.conversation.control.TransferException) e;
        
        if (transferException != null) {
            conversationMode = true;
            try {
                if (notifyConsoleProxy) {
                    // Return the redaction id from the burn specification
                    jiBurnSpecNode burnSpec =
                            new jiBurnSpecNode();
                    ji.persistence.NodeLoader.load(burnSpec, new ByteArrayInputStream(
                            streamerClient.getBurnSpec().getBytes("UTF-8")), null);
                    responseHandler.sendMessage(13, -102, burnSpec.getAttribute("redactionId"));
                    responseHandler.sendMessage(13, -103, transferException.getTransferUrl());
                    responseHandler.sendMessage(10, -103,
                            ji.res.ResourceManager.getString(1702, getLogName()));
                }
                else {
                    // Register the redaction and store its burn specification
                    String redactionId = redactionController.register(streamerClient.getRequest().getSession());
                    
                    jiBurnSpecNode burnSpec = new jiBurnSpecNode();
                    ji.persistence.NodeLoader.load(burnSpec, new ByteArrayInputStream(
                            streamerClient.getBurnSpec().getBytes("UTF-8")), null);
                    redactionController.storeSpec(redactionId, burnSpec);
                    
                    responseHandler.sendMessage(13, -102, redactionId);
                    responseHandler.sendMessage(13, -103, transferException.getTransferUrl());
                    responseHandler.sendMessage(10, -103,
                            ji.res.ResourceManager.getString(1702, getLogName()));
                }
            }
            catch (Exception ce) {
                if (ce instanceof ji.parser.xml.XmlFormatException) {
                    responseHandler.sendMessage(10, -100,
                            "Configuration error: please ensure viewer parameter 'annotationBurnFormat' is set to 'native'");
                }
                else
                    if (!reportClientConfigurationError(streamerClient, new view.util.ConfigurationException(ce.getMessage(), ce)))
                        responseHandler.sendMessage(10, -100,
                                ji.res.ResourceManager.getString(1756, getLogName()));
            } 
        }
        
        return conversationMode;
    } //handleBurnFailure(Exception, ResponseEntry, BurnClient)

    /**
     * Updates (event type 5) or discards (event type 2) the stored burn specification
     * for the redaction named in the correspondence.
     */
    @Override
    public void correspondenceUpdate(ji.conversation.CorrespondenceEvent systemEvent)
    {
        ji.conversation.Correspondence incoming = systemEvent.getCorrespondence();
        String trackingId = incoming.getValue("redactionId");
        if (trackingId != null) {
            try {
                switch (systemEvent.getType()) {
                    case 5:
                        {
                            jiBurnSpecNode burnSpec = redactionController.getSpec(trackingId);
                            if (burnSpec == null)
                                            jiLogManager.logTraceText(logName,
                                                    "ERROR:  missing burn spec in scheduled redaction - " + trackingId);
                            else {
                                // Get current DocumentParameter for burn specification
                                jiDocumentParameterNode burnDocumentParameters =
                                        (jiDocumentParameterNode) burnSpec.findChild(
                                                "documentParameter", true);
                                // Get document parameters from the correspondence
                                List parmList = incoming.getParameterSet().getParameters();
                                if (!parmList.isEmpty()) {
                                    List valList;
                                    ji.conversation.ParameterValue nextParmValue;
                                    String nextParmName;
                                    ji.conversation.DocumentParameter nextParm;
                                    for (Iterator parmIter = parmList.iterator(); parmIter.hasNext();) {
                                        nextParm = (ji.conversation.DocumentParameter) parmIter.next();
                                        valList = nextParm.getValues();
                                        // Drop existing entries for this parameter
                                        burnDocumentParameters.removeMatching(
                                               ji.parser.xml.NodeSelector.compile("parameter[name=" + nextParm.getName() + "]")); 
                                        if (!valList.isEmpty()) {
                                            nextParmName = nextParm.getName();
                                            for (Iterator valIter = valList.iterator(); valIter.hasNext();) {
                                                nextParmValue = (ji.conversation.ParameterValue) valIter.next();
                                                burnDocumentParameters.addParameter(nextParmName, nextParmValue.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                            
                        }
                        break;
                        
                    case 2:
                        // Processing complete for this request, get rid of it
                        redactionController.removeSpec(trackingId);
                        break;
                    
                    default:
                        break;
                    
                } //switch for the event type known
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        } //trackingId present
        else
            jiLogManager.logTraceText(logName,
                    "ERROR: Missing redactionId on correspondence");
    } //correspondenceUpdate(CorrespondenceEvent)

    /**
     * Adds the default configuration values of this servlet.
     * 
     * @param properties configuration properties to complete
     */
    @Override
    protected void setDefaultProperties(Properties properties)
    {
        super.setDefaultProperties(properties);
        setDefaultProperty(properties, "tiffSaveColor", "true");
        setDefaultProperty(properties, "tiffSaveMonoG4", "true");
        setDefaultProperty(properties, "pdfToPdf", "true");
        setDefaultProperty(properties, "docxToPdf", "false");
        setDefaultProperty(properties, "pptxToPdf", "false");
        setDefaultProperty(properties, "originalDocURL", "${originalDocURL}");
        setDefaultProperty(properties, "repositoryType", "HTTP");
        setDefaultProperty(properties, "sessionCookieList", "JSESSIONID");
        setDefaultProperty(properties, "redactionResponseType", "statusAndImage");
        setDefaultProperty(properties, "docIdPrototype", "${originalDocURL}");
        setDefaultProperty(properties, "emptyBurntDocsOnRestart", "true");
        if (SystemSettings.useLocalImagePath())
            setDefaultProperty(properties, "finalImagePath", "images");
    } //setDefaultProperties(Properties)

    /**
     * XML event handler for the burn specification.  Collects the annotations and
     * document parameters and performs the burn when the document ends.
     */
    private class AnnotationBurnHandler implements ji.parser.xml.XmlEventHandler
    {
        // burner used to create final output
        Burner documentBurn = null;
        // burn progress listener
        BurnProgressListener burnNotifier = null;
        // logger to pass output to
        jiLogger logger = null;
        // document name from the filename element
        String documentName = null;
        // verbose logging
        boolean verbose = false;
        // did the burn complete?
        private boolean burnComplete = false;
        private boolean ignoredFlag = false;
        private boolean extraFlag = false;
        // streamer client calling in
        app.streamer.servlet.BurnerRequestHandler clientRequest = null;
        // repository access for input
        ji.server.repository.DocumentRepository repositoryLoader = null;
        // utility object to return data back to client
        ji.server.response.Response clientResponse = null;
        
        // state
        boolean inRedactionData = false;
        boolean redactionDone = false;
        boolean inRedactionPolicy = false;
        private boolean inAnnotations = false;
        // annotation data format
        private String annotationFormat;
        private boolean base64Encoded = false;
        private String annotationEncoding;

        // annotation lines per annotation, legacy burn specs only
        private ArrayList annotationLists = null;
        // collected annotation data
        private String annotationText = null;
        // document parameters
        private Hashtable documentParameters;
       
        // document config
        private BurnParameters documentConfig;
        private boolean inDocumentParameter;
        // we've seen a documentParameter list and are done
        private boolean documentParametersDone;
        private String parameterName;
        private boolean inParameterName;
        private boolean inParameterValue;
        // burn spec version is below 1.2
        private boolean legacyBurnSpec = false;

        /**
         * Constructor for the burn specification handler.
         * @param documentToBurn The burner instance used to actually do the burn
         * @param filename The burn specification (not used)
         * @param burnLogger progress listener notified of the burn result
         * @param outputLogger logger for output messages
         * @param isVerbose enables verbose logging
         * @param responseClient The streamer client
         * @param acm repository access used to fetch the document
         */
        public AnnotationBurnHandler(Burner documentToBurn,
                                     String filename, BurnProgressListener burnLogger,
                                     jiLogger outputLogger, boolean isVerbose,
                                     app.streamer.servlet.BurnerRequestHandler responseClient, ji.server.repository.DocumentRepository acm)
        {
            super();
            
            documentParameters = new Hashtable();
            // keep the burner and the listener for callbacks
            this.documentBurn = documentToBurn;
            this.burnNotifier = burnLogger;
            this.clientResponse = responseClient.getResponseWriter();
          
            // set the parameter list
            documentConfig = new BurnParameters();
            
            // change logger if needed
            if (serverClientLogging)
            {
                this.clientResponse.setLogger(outputLogger);
                this.logger = this.clientResponse;
            }
            else
            {
                // direct logging normal
                this.logger = outputLogger;
            }

            // be verbose or not
            this.verbose = isVerbose;
            // set loader used to download content
            this.repositoryLoader = acm;
            
            // client calling in
            this.clientRequest = responseClient;
        } //AnnotationBurnHandler(...)
        
        /**
         * Determines if the redaction has completed successfully
         * @return Returns true if the burn completed, false if it did not
         */
        public boolean isBurnComplete()
        {
            return this.burnComplete;
        } //isBurnComplete()

        /**
         * Parser callback when an element has started.
         * @param name name of the element
         * @param attributes hash table of attributes
         * @throws Exception on errors
         */
        public void startElement(String name, Hashtable attributes) throws Exception
        {
            if (inRedactionPolicy)
                return;
            
            if (name.equalsIgnoreCase("burnspec"))
            {
                String version = (String) attributes.get("version");
                if (startji.util.StringUtils.compareVersion(version, new int[] { 1, 2 }) < 0)
                    legacyBurnSpec = true;
            }
            else if (name.equalsIgnoreCase("annotations"))
            {
                this.annotationFormat = (String) attributes.get("format");
                if (StringUtil.isEmptyString(annotationFormat))
                    annotationFormat = "burnSpec1";
                this.inAnnotations = true;
                this.annotationEncoding = (String) attributes.get("encoding");
                String encodingTransfer = (String)
                        attributes.get("content-transfer-encoding");
                if ("base64".equals(encodingTransfer))
                    base64Encoded = true;
            }
            else if (name.equalsIgnoreCase("annotation"))
            {
                if ("burnSpec1".equals(annotationFormat))
                {
                    StringBuffer prior = new StringBuffer();
                    ArrayList lastSet = null;
                    if (legacyBurnSpec)
                    {
                        lastSet = new ArrayList();
                        if (annotationLists == null)
                            annotationLists = new ArrayList();
                    }
                    if (annotationText != null) {
                        prior.append(annotationText);
                        prior.append("\n");
                    }
                    prior.append("\n");
                    String type = "[" + (String) attributes.get("type") + "]";
                    prior.append(type);
                    if (legacyBurnSpec)
                        lastSet.add(type);
                    Enumeration enx = attributes.keys();
                    while (enx.hasMoreElements())
                    {
                        prior.append("\n");
                        String next = (String) enx.nextElement();
                        if (! (next.equals("type") || next.equals("CRC32checksumFile")))
                        {
                            String more = next + "=" + (String) attributes.get(next);
                            prior.append(more);
                            if (legacyBurnSpec)
                                lastSet.add(more);
                        }
                    }
                    if (legacyBurnSpec)
                        lastSet.add("");
                    annotationText = prior.toString();
                    if (legacyBurnSpec)
                        annotationLists.add(lastSet);
                }
                
                int pageNumber = Integer.parseInt((String)attributes.get("page"));
                if (verbose)
                    logger.log("AnnBurner: Found redaction for page " +
                        (pageNumber) +
                        "...");
            } //annotation element
            else if (name.equalsIgnoreCase("filename"))
            {
                documentName = jiBurner.unescape((String) attributes.get("url"));
            }
            else if (! redactionDone && name.equalsIgnoreCase(ji.document.DocumentConstants.getRedactionElementName()))
            {
                inRedactionData = true;
                documentParameters.clear();
            }
            else if (! documentParametersDone && name.equalsIgnoreCase("documentParameter"))
                inDocumentParameter = true;    
            else if (name.equalsIgnoreCase("parameter"))
            {
                String paramName = (String) attributes.get("name");
                String paramValue = (String) attributes.get("value");

                if (inRedactionData)
                {
                    if (paramName != null && paramValue != null)
                        documentParameters.put(paramName, paramValue);
                }
                else if (inDocumentParameter && paramName != null && paramValue != null)
                    // just set the param in documentconfig
                    documentConfig.put(paramName, paramValue);
            } //element is a parameter
            else if (inDocumentParameter && name.equalsIgnoreCase("name"))
                inParameterName = true;
            else if (inDocumentParameter && name.equalsIgnoreCase("value"))
                inParameterValue = true;
            else if (name.equalsIgnoreCase("redactionpolicy"))
                // everything after the redaction policy is ignored
                inRedactionPolicy = true;
        } //startElement(String, Hashtable)

        /**
         * Parser callback when an element has ended.
         * @param name name of the element
         * @throws Exception on errors
         */
        public void endElement(String name) throws Exception
        {
            if (inRedactionPolicy)
                return;
            
            if (! redactionDone && name.equalsIgnoreCase(ji.document.DocumentConstants.getRedactionElementName())) {
                inRedactionData = false;
                redactionDone = true;
            } else if (! documentParametersDone && name.equalsIgnoreCase("documentParameter")) {
                inDocumentParameter = false;
                documentParametersDone = true;
                documentBurn.setDocumentParameters(documentConfig);
            } else if (name.equalsIgnoreCase("annotations")) {
                try {
                    if (this.inAnnotations && annotationText == null &&
                            !"burnSpec1".equals(annotationFormat)) {
                        // We weren't able to obtain the annotation data
                        logger.log("Unable to load annotation data because it is not in the expected format");
                        throw new ServerException(new jiMessageNode(526));
                    }
                    if (legacyBurnSpec && annotationLists != null)
                    {
                        // rebuild the annotation text, last collected annotation first
                        StringBuffer rebuild = new StringBuffer();
                        int count = annotationLists.size();
                        for (int i = annotationLists.size() - 1; i >= 0; i--) {
                            rebuild.append("\n");
                            ArrayList next = (ArrayList) annotationLists.get(i);
                            for (int j = 0; j < next.size(); j++) {
                                rebuild.append(next.get(j));
                                rebuild.append("\n");
                            }
                        }
                        annotationText = rebuild.toString();
                    }
                } finally {
                    this.inAnnotations = false;
                }
            } //we are ending on an annotation
        } //endElement(String)

        /**
         * Start Document event.
         * @throws Exception wrapping any exceptions
         */
        public void startDocument() throws Exception
        {
                if (jiLogManager.isTrace(3))
                    logger.log("AnnBurner: XML Parser: startDocument.");

        } //startDocument()

        /**
         * End Document event.  Performs the burn and sets
         * burnComplete, which tells the caller whether the burn
         * succeeded.
         */
        public void endDocument() throws Exception
        {
            if (jiLogManager.isTrace(3))
                logger.log("AnnBurner: XML Parser: endDocument.");
            
            boolean burnStatus = false;
            String iniName = null;
            String errorMessage = null;

            try {
                // dump the document parameters to the burner
                if (clientRequest.hasDocumentConfig()) {
                    XmlDocument xmlDoc = clientRequest.getConfigSource().getDocument();
                   
                    documentBurn.setDocumentConfig(xmlDoc);
                }
                else
                    // set the config info
                    documentBurn.setDocumentConfig(documentParameters);
                
                ji.server.repository.RepositoryDocument loaderInstance = null;
                File tempFile = null;
                try
                {
                    loaderInstance = this.repositoryLoader.getDocument(clientRequest);
                    if (loaderInstance == null)
                        throw new jiBurnFailedException("Can't obtain document from repository.");
                    clientRequest.setDefaultPdfToPdf(pdfToPdfMode);
                    // Get a resource handler configured for the repository that we are using
                    BurnResourceHandler loadHandler = getResourceHandler(clientRequest, loaderInstance);
                    if (loadHandler == null)
                        throw new Exception("Unable to redact document: invalid configuration.");
                    documentBurn.setBurnPDFToPDF(loadHandler.isPdfToPdf());
                    if (!loaderInstance.isAvailable()) {
                        clientRequest.setDefaultDocxToPdf(docxToPdfMode);
                        clientRequest.setDefaultPptxToPdf(pptxToPdfMode);
                        
                        // copy the document to be burned into the cache
                        String fileExt = ji.net.multipart.MimeTypes.getExtension(loaderInstance.getContentType());
                        String fileExtMarker;
                        if (fileExt == null)
                            fileExtMarker = "";
                        else
                            fileExtMarker = "." + fileExt;

                        String tempPath = SystemSettings.getCacheDirectory(documentBurn.getParentId());
                        if (tempPath != null) {
                            File cacheDir = new File(tempPath);
                            if (cacheDir.exists())
                            {
                                tempFile = File.createTempFile("tmp", fileExtMarker,
                                        cacheDir);
                            }
                        }
                        documentBurn.setBurnPDFToPDF(loadHandler.isPdfToPdf());
                        documentBurn.setBurnDOCXToPDF(loadHandler.isDocxToPdf());
                        documentBurn.setBurnPPTXToPDF(loadHandler.isPptxToPdf());
                        if (tempFile == null)
                            throw new jiBurnFailedException("Can't obtain cache directory.");
                        OutputStream tempOutputStream = new FileOutputStream(tempFile);
                        try {
                            loaderInstance.writeTo(tempOutputStream);
                        } finally {
                            if (tempOutputStream != null) {
                                tempOutputStream.flush();
                                tempOutputStream.close();
                            }
                        }
                        String config = "V!RF" + annotationText; 
                        
                        iniName = documentBurn.burnAnnotationsFromIni(
                                new String[] { tempFile.getAbsolutePath() },
                                config, -1);
                        
                        burnStatus = burnOutput(loaderInstance.getFileName(), documentBurn,
                                iniName, clientRequest, loadHandler);
                    }
                    /*
                     * compound document, each element is fetched separately
                     */
                    else {
                        String fileExt = ji.net.multipart.MimeTypes
                                .getExtension(loaderInstance.getContentType());
                        String fileExtMarker;
                        if (fileExt == null)
                            fileExtMarker = "";
                        else
                            fileExtMarker = "." + fileExt;
                        String tempPath = SystemSettings.getCacheDirectory(documentBurn.getParentId());
                        if (tempPath != null) {
                            File cacheDir = new File(tempPath);
                            if (!cacheDir.exists())
                                throw new jiBurnFailedException("Can't obtain cache directory.");
                            // create a temporary file in the cache for each element
                            String[] filesToBurn = new String[loaderInstance
                                    .getVersion()];
                            for (int i = 0; i < filesToBurn.length; i++) {
                                File elementFile = File.createTempFile("tmp",
                                        fileExtMarker, cacheDir);
                                if (elementFile != null) {
                                    OutputStream tempOutputStream = new FileOutputStream(
                                            elementFile);
                                    filesToBurn[i] =
                                            elementFile.getAbsolutePath();
                                    ji.server.repository.RepositoryDocument nextSubResource = null;
                                    try
                                    {
                                        nextSubResource = loaderInstance
                                                .getPart(i);
                                        // copy the data to the output
                                        if (nextSubResource != null) {
                                            try
                                            {
                                                nextSubResource
                                                        .writeTo(tempOutputStream);
                                            }
                                            finally {
                                                if (tempOutputStream != null) {
                                                    tempOutputStream.flush();
                                                    tempOutputStream.close();
                                                }
                                            }
                                        }
                                    }
                                    finally {
                                        tempOutputStream.close();
                                        if (nextSubResource != null)
                                            nextSubResource.close();
                                    } // close the subfetch
                                } // open output file
                            }
                            
                            try {
                            if (filesToBurn != null) {
                                if (loadHandler.isSingleOutput()) {
                                    // burn all elements into one output
                                    String config = "V!RF" + annotationText;
                                    
                                    iniName = documentBurn.burnAnnotationsFromIni(
                                        filesToBurn, config, -1);
                                    burnStatus = burnOutput(loaderInstance
                                            .getFileName(), documentBurn, iniName, clientRequest, loadHandler);
                                }
                                else {
                                    /* run the burn for each element */
                                    File[] burnedFiles = new File[filesToBurn.length];
                                    for (int i = 0; i < filesToBurn.length; i++) {
                                        String config = "V!RF" + annotationText;
                                        
                                        iniName =
                                                documentBurn.burnAnnotationsFromIni(
                                                        filesToBurn, config, i + 1);
                                        if (iniName != null) {
                                            File burnedFile = new File(iniName);
                                            if (burnedFile.exists())
                                                burnedFiles[i] = burnedFile;
                                        }
                                        if (burnedFiles[i] == null)
                                            throw new Exception(
                                                    "Processing of document element "
                                                            + i + " failed");
                                    }
                                    burnStatus = burnOutput(loaderInstance
                                            .getFileName(), documentBurn, burnedFiles, clientRequest, loadHandler);
                                }
                            } // We have data to burn
                            } finally {
                            // the element copies are only inputs of the burn
                            for (int i = 0; i < filesToBurn.length; i++)
                                if (filesToBurn[i] != null)
                                    new File(filesToBurn[i]).delete();
                            }
                        } // Temp path was specified
                    }
                }
                finally
                {
                    this.repositoryLoader.release(loaderInstance, clientRequest);
                    if (tempFile != null)
                        // delete the temp file when we are done
                        tempFile.delete();
                }
            
                // Did the burn work?
                if (burnStatus) {
                    this.burnNotifier.burnUpdate(new jiBurnerEvent(this, ji.res.MessageLookup.getMessage(
                            1491, getRequestLanguage(clientRequest.getRequest()),
                            getLogName()), 100));// 100 percent complete!
                    logIfVerbose("AnnBurner: Burn complete (" + iniName + ")");
                    this.burnComplete = true;
                } // burn to file succeeded 
                else
                    logIfVerbose("AnnBurner: Burn file processing incomplete");
            } catch (AccessControlException ace) {
                reportBurnError(ace, clientRequest);
                clientRequest.setStatusCode(1332);
                clientRequest.setErrorCode(-200);
            }
            catch (ji.conversation.control.TransferException cte) {
                reportBurnError(cte, clientRequest);
                clientRequest.setStatusCode(1702);
                clientRequest.setErrorCode(-103);
                throw cte;
            } catch (jiBurnFailedException bfe) {
                reportBurnError(bfe, clientRequest);
                if (bfe.isLostSocket())
                    // This will be dealt with higher up the chain
                    throw bfe;
            } catch (Exception ie) {
                reportBurnError(ie, clientRequest);
                
                jiLogManager.handleException(getLogName(), ie);
                errorMessage = ie.getMessage();
                logIfVerbose("Error3: " + errorMessage);
                clientResponse.sendMessage(10, -100, errorMessage);
            }
        } //endDocument()

        /**
         * Record the failure in the document error dump to aid in debugging failures
         * @param e The exception being handled
         * @param entry The client request (not used)
         */
        private void reportBurnError(Exception e, app.streamer.servlet.BurnerRequestHandler entry) {
        	String errorMessage;
        	
        	String extraMargin = e.getMessage();
        	
        	if (StringUtil.isEmptyString(extraMargin))
        		extraMargin = e.toString();
        	
        	logIfVerbose("Error2: " + extraMargin);
        	
        	errorMessage = "Burn document failed: " + extraMargin +
        			" (pdftopdf:" + clientRequest.isPdfToPdf() +
        			"," +
        			"singleFileOutput:" + clientRequest.isSingleOutput() +
        			")";
        	
        	// Send the error back to the user
        	app.streamer.servlet.AbstractStreamerServlet.logDocumentError((ji.streamer.client.RequestContext)
        			clientRequest, errorMessage, (String) null);
        }
        /**
         * Send the burned output to the client.
         * 
         * @param sourceId Identifier for the document source
         * @param burnerInstance burner instance completing the job
         * @param outputFile name of the burned file, or array of burned files
         * @param streamerClient Interface to the current client interaction
         * @param resourceHandler resource handler used to send the output
         * 
         * @return true if the file burn is OK, false if one or more errors occurred
         * 
         * @see #burnSingleFile
         * @see #burnFileArray
         */
        private boolean burnOutput(String sourceId, Burner burnerInstance,
        		                   Object outputFile,
        		                   app.streamer.servlet.BurnerRequestHandler streamerClient,
        		                   BurnResourceHandler resourceHandler)
        throws javax.servlet.ServletException,
        IOException,
        jiBurnFailedException
        {
            boolean burnOutcome = false;
            
            // Was it a success?
            if (outputFile == null)
            {
                // get the exception information
                String sOutputError = burnerInstance.getLastErrorText();
                if (sOutputError != null) {
                    if (sOutputError.endsWith("."))
                        sOutputError =
                                sOutputError.substring(0,
                                    sOutputError.length() -
                                    "."
                                        .length());
                    logIfVerbose("AnnBurner: Burn failed (" + sOutputError +
                        ").");
                    throw new IOException(ji.res.MessageLookup.getMessage(
                        1685,
                        new String[] { sOutputError }, getRequestLanguage(streamerClient.getRequest()), burnerInstance.getParentId()));
                }
                logIfVerbose("AnnBurner: Burn failed (check logs).");
                throw new IOException(ji.res.MessageLookup.getMessage(
                    1685,
                    new int[] { 1686 }, getRequestLanguage(streamerClient.getRequest()), burnerInstance.getParentId()));
            } //output failed
            
            try {
                if (outputFile instanceof String) {
                    // The output was a single file
                    burnOutcome = burnSingleFile(sourceId, new File((String) outputFile),
                            resourceHandler, streamerClient);
                }
                else
                    if (outputFile instanceof File[]) {
                        burnOutcome = burnFileArray(sourceId, (File[]) outputFile,
                                resourceHandler, streamerClient);
                    }
            }
            catch (Exception ioe) {
                logIfVerbose("AnnBurner:  Redaction failed:  " + ioe.getMessage());
                if (isClientDisconnect(ioe)) {
                    jiBurnFailedException rethrown = new jiBurnFailedException("Client connection lost");
                    rethrown.setLostSocket(true);
                    throw rethrown;
                }
                burnOutcome = false;
            }
            
            return burnOutcome;
            
        } //burnOutput(String, Burner, Object, BurnClient, BurnResourceHandler)

        /**
         * Log a message only if verbose logging is enabled.
         * 
         * @param message Text to pass through the logger
         */
        private void logIfVerbose(String message)
        {
            if (verbose)
                logger.log(message);
        } //logIfVerbose(String)

        /**
         * Parser callback for character data.  Converts non-burnSpec1 annotation data to INI
         * form and collects document parameter names and values.
         */
        public void characters(String ch) throws Exception
        {
            if (this.inAnnotations &&
                    "burnSpec1".equals(this.annotationFormat))
            {
                if (! StringUtil.isEmptyString(ch))
                {
                    if
                        (jiLogManager.isTrace(12)) {
                        jiLogManager.logText(logName, "unused annotation data: " + ch);
                    }
                }
            }
            else if (this.inAnnotations && annotationText == null &&
                                 ! StringUtil.isEmptyString(annotationFormat))
            {
                String utf8Encoding = "utf8";
                if (this.base64Encoded) {
                    this.annotationText = new String(view.util.Base64Util.decode(ch.getBytes(utf8Encoding), 0,
                            ch.getBytes(utf8Encoding).length, 0));                        
                } else
                    this.annotationText = new String(ch.getBytes(utf8Encoding));
                // Obtain a handler to convert the annotations to INI form
                ji.server.annotation.AnnotationTransform ah = createAnnotationHandler(annotationFormat, annotationEncoding);
                if (ah != null) {
                    if (jiLogManager.isTrace(3))
                        log("Using annotation handler to convert to INI");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        if (jiLogManager.isTrace(12) ||
                                jiLogManager.isTrace(3))
                            log("Retrieved data from client:\n" + this.annotationText);
                        ah.transform(false, new ByteArrayInputStream(this.annotationText
                                .getBytes()), bos, false, null);
                        this.annotationText = this.annotationEncoding == null ? new String(bos.toByteArray())
                                : new String(bos.toByteArray(), this.annotationEncoding);
                        if (jiLogManager.isTrace(12) ||
                                jiLogManager.isTrace(3))
                            log("Annot data converted to:\n" + this.annotationText);
                    } catch (Exception cioe) {
                        if (jiLogManager.isTrace(12) ||
                                jiLogManager.isTrace(3))
                            log("Unable to retrieve annotation data", cioe);
                        throw new jiBurnFailedException("Unable to retrieve annotation data");
                    }
                } else
                    throw new jiBurnFailedException("Unable to obtain valid annotation handler");
            }
            else if (inParameterName)
            {
                parameterName = ch;
                inParameterName = false;
            }
            else if (inParameterValue)
            {
                if (parameterName != null && ch != null)
                {
                    jiEncValue encoder = new jiEncValue();
                    encoder.setEncoded(ch);

                    documentConfig.addValue(parameterName, encoder.getDecoded());
                } //parameter is non-null, so we can use it
                inParameterValue = false;
            }
            
        } //characters(String)

        /**
         * Send a single burned file to the client.
         * @param sourceId Identifier to associate with the sent data
         * @param completedDocument Data file containing the completed document
         * @param burnResults resource handler used to send the file
         * @param streamerClient Interface to the current client interaction
         * 
         * @return <b>true</b> if the burn works, <b>false</b> otherwise
         * 
         * @throws Exception if the client connection is lost
         */
        private boolean burnSingleFile(String sourceId, File completedDocument,
                                       BurnResourceHandler burnResults, app.streamer.servlet.BurnerRequestHandler streamerClient)
            throws Exception
        {
            boolean burnOK = false;
            
            if (this.verbose)
            {
                logger.log("AnnBurner: file object " +
                    completedDocument.getAbsolutePath());
            }
            if (completedDocument.exists())
            {
                long documentSize = completedDocument.length();

                InputStream burnInputStream = null;
                try
                {
                    burnInputStream = new FileInputStream(completedDocument);
                    burnResults.beginTransfer();
                    
                    burnOK = burnResults.sendFile(sourceId, burnInputStream,
                            documentSize,
                            ji.net.multipart.MimeTypes.getType(completedDocument.getName(), "image/tiff"));
                } catch (Exception ioe) {
                    if (isClientDisconnect(ioe)) {
                        logIfVerbose("Redaction failed due to lost connection:  " + ioe.getMessage());
                        throw ioe;
                    }
                    logIfVerbose("Redaction failed due to:  " + ioe.getMessage());
                    this.clientResponse.sendStatus(12, ioe.getMessage());
                    this.clientResponse
                            .sendMessage(10, -100, ji.res.MessageLookup.getMessage(
                                            1410, getRequestLanguage(streamerClient.getRequest()), servletName));
                } finally {
                    burnResults.endTransfer();
                    if (burnInputStream != null)
                        burnInputStream.close();
                    // remove the burned file
                    completedDocument.delete();
                }
                if (this.verbose)
                {
                    logger.log("AnnBurner: file copied");
                }
            }
            else
            {
                if (this.verbose)
                {
                    logger.log("AnnBurner: file does not exist " +
                        completedDocument.getAbsolutePath());
                }
            }
            if (burnOK) {
                // Tell the viewer about the final image, if there is one
                String finalImagePath = burnResults.getFinalImagePath();
                if (finalImagePath != null)
                {
                  if (this.verbose)
                  {
                      logger.log("AnnBurner: asking viewer to view file " + finalImagePath);
                  }
                    this.burnNotifier.burnUpdate(new jiBurnerEvent(this, finalImagePath,
                            -101));
               } 
            }
            return burnOK;
            
        } //burnSingleFile(String, File, BurnResourceHandler, BurnClient)

 
        /**
         * Send a set of burned files to the client, one per document element.
         * 
         * @param sourceId Identifier to associate with the sent data
         * @param completedDocuments files containing the burned document elements
         * @param burnResults resource handler used to send the files
         * @param streamerClient Interface to the current client interaction
         * 
         * @return the result of completing the transfer
         * 
         * @throws Exception on unexpected errors
         */
        private boolean burnFileArray(String sourceId, File[] completedDocuments,
                                      BurnResourceHandler burnResults, app.streamer.servlet.BurnerRequestHandler streamerClient)
            throws Exception
        {
            boolean burnOK = false;
            File tempFile;
            long documentSize;
            InputStream[] elementStreams = new InputStream[completedDocuments.length];
            
            try
            {
                burnResults.beginTransfer();
             
                for (int i = 0; i < completedDocuments.length; i++)
                {
                    tempFile = completedDocuments[i];
                    if (this.verbose)
                    {
                        logger.log("AnnBurner: file object " +
                            tempFile.getAbsolutePath());
                    }
                    if (tempFile.exists())
                    {
                        documentSize = tempFile.length();
                        elementStreams[i] = new FileInputStream(tempFile);
                        burnResults.sendFile(sourceId + "_" + Integer.toString(i),
                                elementStreams[i], documentSize,
                                ji.net.multipart.MimeTypes.getType(tempFile.getName(),
                                        "image/tiff"));
                    }
                    else
                        if (this.verbose)
                        {
                            logger.log("AnnBurner: file does not exist " +
                                tempFile.getAbsolutePath());
                        }
                }
            }
            catch (Exception ioe)
            {
                this.clientResponse.sendStatus(12, ioe.getMessage());

                // print the error
               
                this.clientResponse
                        .sendMessage(10, -100, ji.res.MessageLookup.getMessage(
                                        1410, getRequestLanguage(streamerClient.getRequest()), servletName));
            }
            finally
            {
                for (int i = 0; i < completedDocuments.length; i++)
                {
                    completedDocuments[i].delete();
                }
                
                burnOK = burnResults.endTransfer();
                for (int i = 0; i < elementStreams.length; i++)
                    if (elementStreams[i] != null)
                        elementStreams[i].close();
            } // removed all the temp files anyway
           
            if (this.verbose)
            {
                logger.log("AnnBurner: files copied");
            }
            
            return burnOK;
        } //burnFileArray(String, File[], BurnResourceHandler, BurnClient)

    } //class AnnotationBurnHandler
    
} //class jiInternalDefaultRedactionServlet
