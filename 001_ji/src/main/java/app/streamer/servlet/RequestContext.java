/*
 * Wraps one servlet request for the streaming servlet. The constructor reads flags, client ids,
 * cache headers, the tile operation and the render resolution once; tile geometry, sizes, DPI and
 * similar values are parsed from the request again on each getter call. The datasource, document
 * and document URL stay null until the caller sets them, and the datasource then supplies the
 * response writer and payload.
 */
package app.streamer.servlet;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.DocumentFlags;
import ji.document.datasource.DataSource;
import ji.logging.jiLogger;
import ji.net.RequestException;
import ji.printer.PrintSettings;
import ji.server.util.ServerProperties;
import view.util.BoolParser;

import startji.logging.jiLogManager;

public class RequestContext extends PageServlet {

    private boolean saRequested;

    private boolean docnRequested;

    private boolean annotResources;

    private boolean annotations;

    private String url;

    private boolean adRequested;

    private String tileOp;

    private String clientId;

    private String lowerClientId;

    private String cacheControl;

    private String cacheDirective;

    private DataSource datasource;

    private DocumentFlags document;

    private PrintSettings printer;

    private HttpServletRequest request2;

    private double renderXResolution;

    private double renderYResolution;

    private boolean postRequested;

    private URL documentUrl;

    public RequestContext(HttpServletRequest request, HttpServletResponse outputConn, String cookieName,  jiLogger logger, Properties serverProps)
            throws RequestException {
        super(request, outputConn, cookieName, logger, serverProps);
        // Kept so the getters can parse request parameters on demand after construction.
        this.request2 = request;
        String saRequestedValue = request2.getParameter("sa");
        if (saRequestedValue != null) {
            // Only the integer 1 counts as requested; a non-numeric sa makes Integer.parseInt
            // throw out of the constructor.
            saRequested = Integer.parseInt(saRequestedValue) == 1;
        }

        // The mere presence of docn, annot, annotres, ad or post sets its flag, whatever its
        // value.
        if (request2.getParameter("docn") != null) {
            docnRequested = true;
        }
        if (request2.getParameter("annot") != null) {
            annotations = true;
        }

        if (request2.getParameter("annotres") != null) {
            annotResources = true;
        }

        url = request2.getParameter("u");

        if (request2.getParameter("ad") != null) {
            adRequested = true;
        }

        // For X-CId, X-LCId, X-CCH and X-CDH the header wins and a request parameter of the same
        // name is only the fallback.
        clientId = request2.getHeader("X-CId");

        if (clientId == null) {
            clientId = request2.getParameter("X-CId");
        }

        lowerClientId = request2.getHeader("X-LCId");
        if (lowerClientId == null) {
            lowerClientId = request2.getParameter("X-LCId");
        }

        cacheControl = request2.getHeader("X-CCH");

        if (cacheControl == null) {
            cacheControl = request2.getParameter("X-CCH");
        }

        cacheDirective = request2.getHeader("X-CDH");

        if (cacheDirective == null) {
            cacheDirective = request2.getParameter("X-CDH");
        }

        tileOp = request2.getParameter("tileop");
        if (request2.getParameter("post") != null) {
            postRequested = true;
        }
        printer = new PrintSettings(request2);
        
        /**
         * Ensures that the dpi will be truncated depending to <50 (MIN_DPI),
         * 100, 200, ..., 1200>. In addition <1200 (MAX_DPI)> is returned if the
         * input where > 1200.
         * 
         */
        int documentRenderDpi = ServerProperties.getIntParam(serverProps, "VectorDocumentRenderDpi", 300, null, 50, null);
        // Values below 75 become 50, above 1174 become 1200, others round half up to hundreds: 249
        // gives (299/100)*100 = 200, 250 gives 300, 75 gives 100 and 1174 gives 1200.
        if(documentRenderDpi < 75)
            documentRenderDpi = 50; // MIN_DPI
        else if(documentRenderDpi > 1174)
            documentRenderDpi = 1200; // MAX_DPI
        else
            documentRenderDpi = ((documentRenderDpi + 50) / 100) * 100; //Rounds to nearest hundred. 
         
        // Both axes start at the configured dpi and may be overridden separately by rxr and ryr.
        renderXResolution = documentRenderDpi;
        renderYResolution = documentRenderDpi;
        
        String renderXResolutionVal = request2.getParameter("rxr");
        if (renderXResolutionVal != null) {
            // A non-numeric rxr or ryr makes Double.parseDouble throw out of the constructor.
            renderXResolution = limitResolution(Double.parseDouble(renderXResolutionVal), documentRenderDpi);
        }
        
        String renderYResolutionVal = request2.getParameter("ryr");
        if (renderYResolutionVal != null) {
            renderYResolution = limitResolution(Double.parseDouble(renderYResolutionVal), documentRenderDpi);
        }

    }

    /**
     * NaN, zero or negative values give the fallback; others are capped at 1200 but not rounded,
     * so 150 stays 150, 5000 becomes 1200 and -3 becomes the configured dpi.
     */
    private static double limitResolution(double value, double fallback) {
        if (Double.isNaN(value) || value <= 0) {
            return fallback;
        }
        return Math.min(value, 1200); // MAX_DPI
    }

    public boolean isAnnotations() {
        return annotations;
    }

    public boolean isDocnRequested() {
        return docnRequested;
    }

    public boolean isAnnotResources() {
        return annotResources;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAdRequested() {
        return adRequested;
    }

    @Override
    protected boolean isDocumentRequired() {
        return false;
    }

    /**
     * The tile getters have no default: a missing parameter makes Integer.parseInt(null) throw
     * NumberFormatException.
     */
    public int getTileWidth() {
        return Integer.parseInt(request2.getParameter("tw"));
    }

    public int getTileHeight() {
        return Integer.parseInt(request2.getParameter("th"));
    }

    public int getX() {
        return Integer.parseInt(request2.getParameter("x"));
    }

    public int getY() {
        return Integer.parseInt(request2.getParameter("y"));
    }

    /**
     * A missing or empty ts means scale 1.
     */
    public double getTileScale() {
        String ts = request2.getParameter("ts");
        if (BoolParser.isNotEmpty(ts)) {
            return Double.parseDouble(ts);
        }
        return 1;
    }

    public int getWidth() {

        return BoolParser.parseInt(request2.getParameter("w"), 0);
    }

    public int getHeight() {
        return BoolParser.parseInt(request2.getParameter("h"), 0);
    }

    /**
     * A missing or empty DPI means 200; any other value is parsed strictly and throws if not an
     * integer.
     */
    public int getDpi() {
        String dpi = request2.getParameter("DPI");
        if (BoolParser.isNotEmpty(dpi)) {
            return Integer.parseInt(dpi);
        }
        return 200;
    }

    @Override
    public double getRelevance() {

        // Relevance is the horizontal render resolution only.
        return renderXResolution;
    }

    public boolean isIvEnabled() {
        String ivParam = request2.getParameter("iv");

        try {
            // A missing iv makes parseInt throw NumberFormatException, so missing and non-numeric
            // values both give false; any non-zero integer gives true.
            return Integer.parseInt(ivParam) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

	public int getEnhanceMode() {

		String enhanceMode = request2.getParameter("enh");

		try {
			// A missing or unparsable enh returns 0 and is reported only when
			// jiLogManager.isTrace(36) holds.
			return Integer.parseInt(enhanceMode);
		} catch (NumberFormatException e) {
			if (jiLogManager.isTrace(36)) {
				logTrace( "No enhance mode specified. Defaulting to auto.");
			}
		}
		return 0;
	}

    public boolean isInfo() {
        if ("true".equalsIgnoreCase(request2.getParameter("info"))) {
            return true;
        }
        return false;
    }

    public boolean isPost() {
        return postRequested;
    }

    public boolean isDocumentRequest() {
        // Any of info=true, annot or docn makes this something other than a document request.
        return !isInfo() && !annotations && !isDocnRequested();
    }

    public boolean hasDatasourceData() {
        // Unlike isDatasourceDataPresent, this does not require a document request; both stay
        // false until setResponseWriter has supplied a datasource.
        if (!saRequested) {
            return false;
        }

        if (getDataSource() == null)
         {
            return false;
        }
        return (getDataSource().getData() != null);
    }

    public boolean isDatasourceDataPresent() {

        if (isDocumentRequest() && saRequested) {
            
            if (getDataSource() == null){
                return false;
            }
            return (getDataSource().getData() != null);
        }

        return false;
    }

    public String getClientId() {
        return clientId;
    }

    public String getLowerClientId() {
        return lowerClientId;
    }

    public boolean isRegisterOp() {
        // The tile operations compare tileop case-sensitively, while isPingOp ignores case.
        return "reg".equals(tileOp);
    }

    public boolean isConfigOp() {
        return "cfg".equals(tileOp);
    }

    public boolean isDatasourceOp() {
        return "ds".equals(tileOp);
    }

    public boolean isLicenseOp() {
        return "lic".equals(tileOp);
    }

    /**
     * The request body (the client's XML), or null when it cannot be read.
     */
    public String buildRequestUrl() {
        try {
            // Body bytes are read through readBody, passing whether isGzipEncoded reports gzip
            // encoding.
            return readBody(request2, isGzipEncoded(request2)).toString();
        } catch (IOException e) {
            return null;
        }
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public String getCacheDirective() {
        return cacheDirective;
    }

    /**
     * The datasource must be non-null; it replaces the inherited response writer and becomes what
     * getDataSource and getPayload use.
     */
    public void setResponseWriter(DataSource datasource) {

        super.responseWriter = datasource.getResponseWriter();
        this.datasource = datasource;
    }

    @Override
    public DataSource getDataSource() {
        return datasource;
    }

    @Override
    public Object getPayload() {
        // Null until setResponseWriter has run.
        return datasource != null ? datasource.getPayload() : null;
    }

    public DocumentFlags getDocument2() {
        return document;
    }

    public void setDocument(DocumentFlags document) {
        this.document = document;
    }

    public URL getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(URL url) {
        this.documentUrl = url;
    }

    public PrintSettings getPrinter() {
        return printer;
    }

    public boolean isPingOp() {
        if ("ping".equalsIgnoreCase(request2.getParameter("tileop"))) {
            return true;
        }

        return false;
    }

}
