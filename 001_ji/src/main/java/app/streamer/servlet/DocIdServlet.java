package app.streamer.servlet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import ji.server.annotation.AnnotationTransform;
import ji.server.annotation.AnnotationWriter;
import ji.server.burner.AnnotationXslConverter;
import ji.server.util.InitException;
import ji.server.util.ServerProperties;
import ji.server.util.cl.XMLTransformerFactory;

import startji.logging.jiLogManager;
import startji.util.StringUtils;

/**
 * Base servlet that builds document ids from the docIdPrototype property
 * and creates annotation handlers.
 */
public abstract class DocIdServlet extends AbstractStreamerServlet {
	private static final long serialVersionUID = -6330879450729910098L;

	// doc id string
	private String docIdPrototype;

	protected ji.server.util.UrlRewriter handlerFactory;

	
	protected boolean allowsAnonymous() {
		return true;
	}

	@Override
	protected void setDefaultProperties(Properties defaultProps) {
		setDefaultProperty(defaultProps,"originalDocURL","${originalDocURL}");
		setDefaultProperty(defaultProps,"sessionCookieList","JSESSIONID");
		super.setDefaultProperties(defaultProps);
	}

	@Override
	public boolean initSubParameters(ServletConfig servletConfig) throws InitException, ServletException {

		boolean ok = true;
		docIdPrototype = ServerProperties.getString(this.getProperties(),"docIdPrototype",null);
		if (docIdPrototype == null) {
			docIdPrototype = "${originalDocURL}";
			log("No docIdPrototype specified using default "+docIdPrototype);
		} else {
			log("Using docIdPrototype of " + docIdPrototype);
		}
		handlerFactory = ji.server.util.UrlRewriter.create(this.logName,this.getProperties());
		return ok;
	}

	/**
	 * Builds a document key for the request, this is the unique
	 * identifying the document in this session, by default the
	 * original url of the document.
	 * @param request HttpServletRequest representing the
	 * request for which a docId is needed.
	 * @param strict passed on to the template expansion
	 * @return String contining the docId for the request
	 */
	public String buildDocId(HttpServletRequest request, boolean strict) {
		String docId = null;
		boolean trace = jiLogManager.isTrace(24);
		if (docIdPrototype != null) {
			try {
				// expand the properties from the map
				String originalUrl = null;
				Map map = new HashMap(request.getParameterMap());
				Object val = map.get("originalDocURL");
				if (val != null) {
					if (val instanceof String)
						originalUrl = (String)val;
					else if (val instanceof String[])
						originalUrl = ((String[])val)[0];
					if (trace)
						this.log("originalDocURL: " + originalUrl);
					// get parameters of originalDocURL override the request parameters
					if (originalUrl != null) {
						try {
							URL originalUrlObj = new URL(originalUrl);
							Map parameters = ServerProperties.parseQuery(originalUrlObj.getQuery(), this, trace);
							if (parameters != null)
								map.putAll(parameters);
						} catch (MalformedURLException e) {
							this.log("The originalDocURL URL parameter has been badly specified and is not a valid URL (" + originalUrl + ")");
							originalUrl = null;
						}
					}
				}
				// create the doc id from the prototype
				docId = expandTemplate(docIdPrototype,map,null,false,strict);
				// if we have a non empty doc id then use as is else try and use the original url if its present and not null
				if ((docId == null || docId.length() == 0) && originalUrl != null)
					docId = originalUrl;
			} catch (Exception e) {
				this.log("Can't create docId: " + e.getMessage());
			}
		}
		if (trace) {
			this.log("Request URI: "+request.getRequestURI()+"?"+request.getQueryString());
			this.log("Document prototype: "+docIdPrototype+", result: "+docId);
		}
		return docId;
	}
	
	/**
	 * Creates an appropriate annotation handler according to specified format 
	 * @param format annotation format, "ini" or "fnxml"
	 * @return the handler, or null if none can be created
	 */
	public AnnotationTransform createAnnotationHandler(String format, final String filename) {
		if (format!=null) {
			format=format.toLowerCase(Locale.ENGLISH);
			if ("ini".equals(format) )
				return new AnnotationWriter(filename,null);
			else if ("fnxml".equals(format)) {
				final String f= resolveConfigPath(getServletConfig(), "WEB-INF/xsl/Annot.xsl");
				if (!StringUtils.isEmpty(f)) {
					if (jiLogManager.isTrace(12) || jiLogManager.isTrace(3))
						this.log("Creating FNXML annotation handler, using XSL from "+ f);
					return new AnnotationXslConverter(null, "", filename, "", f, this, XMLTransformerFactory.getTransformerFactory(this));
				} else {
					log("Unable to locate annot.xsl: WEB-INF/xsl/Annot.xsl");
				}
			} else
				if (jiLogManager.isTrace(12) || jiLogManager.isTrace(3))
				log("Unrecognised annotation format, unable to create a handler");
		}
		log("Unrecognised annotation format ("+format+"), unable to create a handler");
		return null;
	}

}
