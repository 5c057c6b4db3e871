/*
 * Turns a servlet request into a redaction burn job. resolveRequestType decides whether the
 * request asks for a burn, then finds the burn specification XML and parses it. The spec comes
 * first from a registry held in a request attribute, then from the request body.
 * BurnSpecXmlHandler fills sourceUrl, mergePages, pageUrls and redactionPolicy as the parser walks
 * the spec. Three client headers give tri-state conversion flags, which the setDefault methods may
 * fill in later. The getters show only what resolveRequestType has set, and the spec-derived
 * fields stay null before it runs.
 */
package app.streamer.servlet;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.net.RequestException;
import ji.parser.xml.XmlHandler;
import ji.parser.xml.XmlParser;
import ji.persistence.PersistenceReader;
import ji.server.burner.RedactionRegistry;
import ji.server.burner.jiBurner;
import ji.server.burner.xml.jiBurnSpecNode;
import ji.server.burner.xml.jiRedactionPolicy;
import ji.server.util.UrlRewriter;
import view.util.StringUtil;

import startji.logging.jiLogManager;

import ji.streamer.client.BaseRequestContext;
import ji.streamer.client.ExtendedRequestContext;

public class BurnerRequestHandler extends BaseRequestContext implements ExtendedRequestContext
{
	/**
	 * Raw burn specification XML; null until resolveRequestType finds one, and isEmpty reports
	 * exactly that null.
	 */
	private String burnSpec;

	/**
	 * Set to true on each resolve and changed only by a merge attribute on a pages element;
	 * isSingleOutput returns it.
	 */
	private boolean mergePages;
	private String sourceUrl;
	/**
	 * Page URLs sorted by page number, then sub-page number, built in
	 * BurnSpecXmlHandler.endDocument.
	 */
	private String[] pageUrls;
	private jiRedactionPolicy redactionPolicy;
	private boolean useDefaultPolicy;
	/**
	 * Optional rewriter applied to the source and page URLs in getPayload; when it is null the
	 * URLs are returned unchanged.
	 */
	private UrlRewriter processor;
	
	/**
	 * Each flag is -1 when the matching client header is absent, 1 when it reads true and 0
	 * otherwise.
	 */
	private int burnPdfToPdf;
	private int burnDocxToPdf;
	private int burnPptxToPdf;

	private int errorCode = -100;
	private String ownerName;
	/**
	 * Request parameter whose value looks up a stored spec in the registry; setIdParameter changes
	 * this name.
	 */
	private String idParameter = "redactionId";
	
	public BurnerRequestHandler(String documentId, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, jiLogger jilogger)
			throws RequestException
	{
		super(documentId, httpServletRequest, httpServletResponse, jilogger);
	}
	
	public void setProcessor(UrlRewriter processor){
		this.processor = processor;
	}
	
	/**
	 * Runs the superclass resolution first and keeps its answer whenever it has already moved
	 * requestType away from -100. Otherwise it settles requestType on 200, 202 or -1 and returns
	 * the collected error text, which is empty when nothing failed.
	 */
	@Override
	protected String resolveRequestType() throws RequestException
	{
		String s = super.resolveRequestType();
		
		if(requestType != -100)
			return s;

        useDefaultPolicy = false;
		statusCode = 1410;
		persistent = true;
		sourceUrl = null;
		mergePages = true;
		StringBuffer errorBuf = new StringBuffer();
		
		// imposedRedaction stays true only when neither cmd nor burn is given, and then a POST
		// alone forces a burn. So a bare GET ends with 202, while a bare POST is redacted.
		boolean imposedRedaction = true;
		boolean doRedaction = false;
		
		burnPdfToPdf = readBurnPdfToPdf(request);
		burnDocxToPdf = readBurnDocxToPdf(request);
		burnPptxToPdf = readBurnPptxToPdf(request);
		
		String command = request.getParameter("cmd");
		if(jiLogManager.isTrace(3))
            logger.log((new StringBuilder()).append("Burner request command: ").append(command).toString());

        if(command == null)
        {
            String burn = request.getParameter("burn");
            if(burn != null)
            {
                imposedRedaction = false;
                // Boolean.valueOf is true only for "true" in any letter case, so burn=yes counts
                // as false.
                doRedaction = Boolean.valueOf(burn);
            }
        } else
        {
            // Any command other than redact, such as cmd=view, turns the burn off.
            doRedaction = "redact".equals(command);
            imposedRedaction = false;
        }
        
        if(imposedRedaction && "POST".equalsIgnoreCase(request.getMethod()))
            doRedaction = true;
        
        if(!doRedaction){
            requestType = 202;
            return errorBuf.toString();
        }
        else{
            try{
                // A spec stored under the id is consumed: it is removed after lookup even when it
                // is not a jiBurnSpecNode, so a second request with the same id finds nothing
                // there.
                Object obj = request.getAttribute("GALRANIX_redactionController");
                if(obj instanceof RedactionRegistry){
                    RedactionRegistry registry = (RedactionRegistry)obj;
                    String id = request.getParameter(idParameter);
                    if(id != null)
                    {
                        Object specObj = registry.getSpec(id);
                        if(specObj instanceof jiBurnSpecNode)
                            burnSpec = ((jiBurnSpecNode)specObj).toString();
                        registry.removeSpec(id);
                        
                    }
                }
                
                // The request body is read only when the registry gave no spec, and gzip encoding
                // is honoured; an empty body leaves burnSpec null.
                if(burnSpec == null){
                    StringBuffer annotations = fetchBurnSpec(request, isGzipEncoded(request));
                    
                    if(annotations != null && annotations.length() > 0){
                        burnSpec = annotations.toString();
                    }
                }
                
                if(burnSpec != null){
                    if(jiLogManager.isTrace(3))
                        super.logger.log((new StringBuilder("burnSpec: ")).append(burnSpec).toString());
                    
                    try
                    {
                        // Parsing fills the page, source and policy fields. Any exception,
                        // including a page number that is not an integer, marks the request as an
                        // error carrying the exception message.
                        XmlParser.parse(new BurnSpecXmlHandler(), new StringReader(burnSpec));
                        requestType = 200;
                    }
                    catch(Exception e){
                        super.logger.log(e.getMessage());
                        requestType = -1;
                        appendLine(errorBuf, e.getMessage());
                    }
                }
                else   
                if(StringUtil.isEmptyString(request.getParameter("annotations")))
                {
                    requestType = -1;
                    appendLine(errorBuf, "Unable to retrieve annotation data");
                }
                else
                {
                    // With no spec at all, a non-empty annotations parameter still counts as a
                    // burn request, and burnSpec is left null.
                    requestType = 200;
                }
            }
            catch(IOException e)
            {
                // Reading the body failed, so the request becomes an error with a fixed message.
                requestType = -1;
                if(super.logger != null)
                    super.logger.log("Unable to retrieve annotation data #e2", e);
                
                appendLine(errorBuf, "Unable to retrieve annotation data #2");
            }
        }
		return errorBuf.toString();
	}
	
	/**
	 * A burn needs no stored document, so the superclass does not require one.
	 */
	@Override
	protected boolean isDocumentRequired(){
		return false;
	}
	
	/**
	 * Reads the header as a tri-state: -1 when it is absent or there is no request, 1 for "true"
	 * in any case, and 0 for anything else, such as "yes".
	 */
	private int readBurnPdfToPdf(HttpServletRequest request){
		if(request != null){
			String header = request.getHeader("X-Client-BurnPDFToPDF");
			if(header == null)
				return -1;
			else
				return Boolean.valueOf(header).booleanValue() ? 1 : 0;
		} else{
			return -1;
		}
	}

	/**
	 * Same tri-state reading as readBurnPdfToPdf, applied to the DOCX header.
	 */
	private int readBurnDocxToPdf(HttpServletRequest request){
		if(request != null){
			String header = request.getHeader("X-Client-BurnDOCXToPDF");
			if(header == null)
				return -1;
			else
				return Boolean.valueOf(header).booleanValue() ? 1 : 0;
		} else{
			return -1;
		}
	}

	/**
	 * Same tri-state reading as readBurnPdfToPdf, applied to the PPTX header.
	 */
	private int readBurnPptxToPdf(HttpServletRequest request){
		if(request != null){
			String header = request.getHeader("X-Client-BurnPPTXToPDF");
			if(header == null)
				return -1;
			else
				return Boolean.valueOf(header).booleanValue() ? 1 : 0;
		} else{
			return -1;
		}
	}
	
	/**
	 * @throws IOException
	 */
	private StringBuffer fetchBurnSpec(HttpServletRequest httpServletRequest, boolean gzip) throws IOException
	{
		return readBody(httpServletRequest, gzip);
	}

	public String getBurnSpec(){
		return burnSpec;
	}

	/**
	 * Applies mode only when the client header was absent (-1), so an explicit client choice
	 * always wins.
	 */
	public void setDefaultPdfToPdf(int mode){
		if(burnPdfToPdf == -1){
			burnPdfToPdf = mode;
		}
	}
	
	public boolean isPdfToPdf(){
		return burnPdfToPdf == 1;
	}
	
	/**
	 * Same rule as setDefaultPdfToPdf, for the DOCX flag.
	 */
	public void setDefaultDocxToPdf(int mode){
		if(burnDocxToPdf == -1){
			burnDocxToPdf = mode;
		}
	}
	public boolean isDocxToPdf(){
		return burnDocxToPdf == 1;
	}
	
	/**
	 * Same rule as setDefaultPdfToPdf, for the PPTX flag.
	 */
	public void setDefaultPptxToPdf(int mode){
		if(burnPptxToPdf == -1){
			burnPptxToPdf = mode;
		}
	}
	
	public boolean isPptxToPdf(){
		return burnPptxToPdf == 1;
	}
	
	public boolean isSingleOutput(){
		return mergePages;
	}

	public boolean hasRedactionPolicy(){
		return redactionPolicy != null;
	}

	/** Whether the request resolved to a burn or a send rather than an error. */
	public boolean isResponseAllowed(){
		return requestType != -1;
	}

	/** The result code a failed burn reports (-100 unless set). */
	public int getErrorCode(){
		return errorCode;
	}

	public void setErrorCode(int errorCode){
		this.errorCode = errorCode;
	}

	/** The request's status message (the status code is a message number) in the client's language. */
	public String getErrorMessage(String logName){
		return ji.res.MessageLookup.getMessage(statusCode, request != null ? request.getHeader("Accept-Language") : null, logName);
	}

	/** The name of the burner that serves the request. */
	public void setOwnerName(String ownerName){
		this.ownerName = ownerName;
	}

	/** The name of the parameter that carries a stored redaction's id. */
	public void setIdParameter(String idParameter){
		this.idParameter = idParameter;
	}

	/**
	 * persistent is set to true when resolveRequestType resolves the request itself; isDeleted is
	 * simply its negation.
	 */
	public boolean isStored(){
		return persistent;
	}

	public boolean isDeleted(){
		return !persistent;
	}

	public boolean isEmpty(){
		return burnSpec == null;
	}

	public jiRedactionPolicy getRedactionPolicy(){
		return redactionPolicy;
	}

	/** Whether the posted redaction policy carries a documentConfig for the burn. */
	public boolean hasDocumentConfig(){
		return redactionPolicy != null && redactionPolicy.getOptions() != null;
	}

	/** The posted redaction policy, source of the burn's document configuration. */
	public jiRedactionPolicy getConfigSource(){
		return redactionPolicy;
	}

	/**
	 * Returns the single source URL when the spec named a filename, otherwise the sorted page URL
	 * array, otherwise null. With a processor set, page URLs are remapped in place, so the stored
	 * array itself changes.
	 */
	public Object getPayload(){
		if(sourceUrl != null){
			if(processor != null){
				return processor.remap(sourceUrl, jiLogManager.isTrace(3), logger);
			} else{
				return sourceUrl;
			}
		} else if(pageUrls != null){
			if(processor != null){
				for(int i=0;i<pageUrls.length;i++){
					pageUrls[i] = processor.remap(pageUrls[i], jiLogManager.isTrace(3), logger);
				}
			}
			
			return pageUrls;
		} else{
			return null;
		}
	}
	
	/**
	 * Falls back to the spec's source URL, so a burn without a document id still has an
	 * identifier.
	 */
	@Override
	public String getDocumentId(){
		String id = super.getDocumentId();
		
		if(id == null && sourceUrl != null)
			id = sourceUrl;
		
		return id;
	}

	/**
	 * Holds one page from the spec, ordered by page number and then sub-page, and equals agrees
	 * with that ordering. For example, (2,1), (1,2), (1,1) sort to (1,1), (1,2), (2,1).
	 */
	private class PageEntry implements Comparable
	{

		String url = null;
		int number = 0;
		int subPage = 0;

		PageEntry(String url, int number, int subPage)
		{
			this.url = url;
			this.number = number;
			this.subPage = subPage;
		}

		@Override
		public String toString()
		{
			return (new StringBuilder()).append("<page number=\"").append(number).append("\" url=\"").append(url).append("\" subPage=\"").append(subPage).append("\"/>").toString();
		}

		@Override
		public boolean equals(Object obj)
		{
			return compareTo(obj) == 0;
		}

		public int compareTo(Object obj)
		{
			int result = 0;
			if(obj instanceof PageEntry)
			{
				PageEntry other = (PageEntry)obj;
				if(number < other.number)
					result = -1;
				else
				if(number == other.number)
				{
					if(subPage < other.subPage)
						result = -1;
					else
					if(subPage == other.subPage)
						result = 0;
					else
						result = 1;
				} else
				{
					result = 1;
				}
			} else
			{
				result = -2;
			}
			return result;
		}
	}

	/**
	 * Handler that the parser drives in the order startDocument, then startElement, characters and
	 * endElement, then endDocument. While a redactionpolicy element is open, every event is
	 * forwarded to a PersistenceReader that fills redactionPolicy.
	 */
	private class BurnSpecXmlHandler implements XmlHandler
	{

		 private PersistenceReader policyReader;
	        ArrayList pageEntries;
		String elementText;

		public void endDocument() throws Exception
		{
			if(redactionPolicy != null)
			{
			} else
			{
			}
			// Sorting relies on startDocument having created the list; the list is released once
			// its URLs are copied.
			Collections.sort(pageEntries);
			pageUrls = new String[pageEntries.size()];
			for(int i = 0; i < pageUrls.length; i++)
				pageUrls[i] = ((PageEntry)pageEntries.get(i)).url;

			pageEntries.clear();
			pageEntries = null;
		}

		public void endElement(String name) throws Exception
		{
			// The closing redactionpolicy tag is forwarded first, and only then is the reader's
			// document ended and forwarding stopped.
			if(policyReader != null)
				policyReader.endElement(name);
			if("redactionpolicy".equals(name))
			{
				policyReader.endDocument();
				policyReader = null;
			}
		}

		public void startDocument() throws Exception
		{
			pageEntries = new ArrayList();
		}

		public void startElement(String name, Hashtable attributes) throws Exception
		{
			if(policyReader != null)
			{
				policyReader.startElement(name, attributes);
			} else
			{

				// These element names match in any letter case, but redactionpolicy below must be
				// lower case.
				if(name.equalsIgnoreCase("filename"))
				{
					sourceUrl = jiBurner.unescape((String)attributes.get("url"));
				} else
				if(name.equalsIgnoreCase("pages"))
				{
					// Only a present merge value changes mergePages: "true" in any case merges,
					// and anything else does not.
					String merge = jiBurner.unescape((String)attributes.get("merge"));
					if(merge != null)
						mergePages = "true".equalsIgnoreCase(merge);
				} else
				if(name.equalsIgnoreCase("page"))
				{
					// A missing or non-numeric number throws and turns the whole request into an
					// error, while a missing or bad subPage falls back to 1.
					int pageNum = Integer.parseInt((String)attributes.get("number"));
                    int subPage;
                    try {
                        subPage = Integer.parseInt((String) attributes.get("subPage"));
                     }
                     catch (NumberFormatException nfe) {
                         subPage = 1;
                    }
					String url = jiBurner.unescape((String)attributes.get("url"));
					// A page may name its source with a file attribute instead of url.
					if(url == null)
					{
						String file = jiBurner.unescape((String)attributes.get("file"));
						if(file != null)
							url = file;
					}
					pageEntries.add(new PageEntry(url, pageNum, subPage));
				} else if("redactionpolicy".equals(name))
				{
                    // Starts a fresh policy reader and replays this opening tag into it, so the
                    // policy sees its own root element.
                    redactionPolicy = new jiRedactionPolicy("posted.policy");
                    policyReader = new PersistenceReader(null);
                    policyReader.setTarget(redactionPolicy);
                    policyReader.startDocument();
                    policyReader.startElement(name, attributes);
				}
			}
		}

		public void characters(String text)
			throws Exception
		{
			if(policyReader != null)
				policyReader.characters(text);
		}

		BurnSpecXmlHandler()
		{
			policyReader = null;
			elementText = null;
            pageEntries = null;
		}
	}


}
