/*
 * Turns a page-related HTTP request into a numeric request type plus the values that type needs.
 * resolveRequestType first lets the base class try its standard types and continues only when
 * requestType is still -100. It then reads the thumb flag, page or pages, mode and the
 * X-ReceivePageCount header. The first parameter found among resource, sresource,
 * bulkresourcerequest, search, cancelsearch and precache decides the type; with none of them it is
 * a page, thumb, page-count or metadata request. A result of -1 throws RequestException with the
 * collected reasons. Several getters return values their names don't suggest: getMaxRows returns
 * the page number, isCached the page-count flag, and supportsFormat tests the page set.
 */
package app.streamer.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.SearchQuery;
import ji.logging.jiLogger;
import ji.net.RequestException;
import ji.server.util.ServerProperties;
import ji.streamer.client.BaseRequestContext;
import ji.streamer.client.DocumentRequestContext;
import view.util.BoolParser;
import view.util.PageListParser;
import view.util.QuotedPrintableCodec;

import startji.logging.jiLogManager;

public class PageServlet extends BaseRequestContext implements DocumentRequestContext {

	private boolean precache;
	/**
	 * Stays -1 unless isPrecache is already true when the constructor runs.
	 */
	private int thumbSize = -1;
	/**
	 * Is parsed from "pages" only when "page" is absent, and is otherwise null.
	 */
	private Set pages;
	private int lid;
	private int mode;
	private ji.document.SearchQuery searchDocument;

	private int pageNumber;

	private boolean receivePageCount;

	private String resource;

	private String bulkData;

	public PageServlet(HttpServletRequest request, HttpServletResponse response, String logId, jiLogger log, Properties modelProps) throws RequestException {
		super(logId, request, response, log);
		if (isPrecache()) {
			// Reads "thumbsize" from the request, falling back to the model property and then to
			// 120.
			this.thumbSize = ServerProperties.getIntParam(parameters, "thumbsize",ServerProperties.getIntParam(modelProps,"thumbsize",120,"pixels",20,null), (String)null, 20, (jiLogger)null);
		}
	}

	@Override
	protected String resolveRequestType() throws RequestException {
		String s = super.resolveRequestType();

		// if we have processed any standard request types then we just exit straight away
		if (this.requestType != -100)
			return s;
		StringBuffer txt = new StringBuffer();
		if (s != null)
			txt.append(s);
		boolean invalidPages = false;
		// no document request has been found, its a page request
		this.setPrecache(getBooleanParam("thumb",false, request));
		// Only the presence of the header counts; its value is ignored.
		this.receivePageCount = request.getHeader("X-ReceivePageCount") != null;
		mode = readMode(request);
		String pageStr = request.getParameter("page");
		int page = -1;
		pageNumber = -1;
		try {
			// "page" takes priority over "pages". A non-numeric page becomes -1.
			if (pageStr == null) {
				pageStr = request.getParameter("pages");
				pages = PageListParser.parse(pageStr);
			} else
				page = Integer.parseInt(pageStr);
		} catch (NumberFormatException e) {
			// leave page = -1
			page = -1;
		}
		// Page numbers start at 1, so page=0 is treated the same as no page.
		if (page < 1)
			page = -1;
		pageNumber = page;
		// work out what the request type should be
		if (parameters.containsKey("resource")) {
			if (page != -1) {
				requestType = 102;
				resource = request.getParameter("resource");
			} else {
				requestType = -1;
				txt = appendLine(txt,"No page number specified");
			}
		} else if (parameters.containsKey("sresource")) {
			if (page != -1) {
				requestType = 103;
				resource = request.getParameter("sresource");
			} else {
				requestType = -1;
				txt = appendLine(txt,"No page number specified");
			}
		} else if (parameters.containsKey("bulkresourcerequest")) {
			resource = request.getParameter("bulkresourcerequest");
			try {
				// Reads the whole body, gunzipping it when the request is gzip-encoded. An empty
				// or unreadable body turns into request type -1.
				StringBuffer data = readRequestBody(request, isGzipEncoded(request));
				if (data != null && data.length() > 0) {
					this.bulkData = data.toString();
					this.requestType = 106;
				} else {
					this.requestType = -1;
					txt = appendLine(txt,"Unable to retrieve bulk resource data");
				}
			} catch (IOException e) {
				this.requestType = -1;
				txt = appendLine(txt,"Unable to retrieve bulk resource data #2");
			}
		} else if (parameters.containsKey("search")) {
			lid = BoolParser.parseIntOr(request.getParameter("lid"),-1);
			String search = request.getParameter("search");
			requestType = 107;
			// With searchEnc=qp the text is decoded from quoted-printable and the query is marked
			// encoded, and a decode failure throws at once. Any other searchEnc value leaves
			// searchDocument null, so the check below builds a plain query.
			if(parameters.containsKey("searchEnc")) {
				if("qp".equals(request.getParameter("searchEnc"))) { //if QuotedPrintable encoded
					try {
						search = QuotedPrintableCodec.decode(search);
					} catch (IOException e) {
						if(jiLogManager.isTraceException())
							this.logger.log("Error decoding quotedprintable: "+search, e);
						throw new RequestException("Unable to decode search text");
					}
					this.searchDocument = new ji.document.SearchQuery(search);
					this.searchDocument.setEncoded(true);
				}
			} else {
				this.searchDocument = new ji.document.SearchQuery(search);
			}
			if (this.searchDocument == null) // searchEnc other than qp: plain text
				this.searchDocument = new ji.document.SearchQuery(search);
			// Each of the three flags is false unless its parameter is present and parses as true.
			String sensitiveString = request.getParameter("casesensitive");
			boolean sensitive = false;
			if (sensitiveString != null)
				sensitive = BoolParser.parseBoolean(sensitiveString);
			this.searchDocument.setCaseSensitive(sensitive);
			sensitiveString = request.getParameter("wholeword");
			sensitive = false;
			if (sensitiveString != null)
				sensitive = BoolParser.parseBoolean(sensitiveString);
			this.searchDocument.setWholeWord(sensitive);
			sensitiveString = request.getParameter("multiple");
			sensitive = false;
			if (sensitiveString != null)
				sensitive = BoolParser.parseBoolean(sensitiveString);
			this.searchDocument.setMultiple(sensitive);
		} else if (parameters.containsKey("cancelsearch")) {
			requestType = 108;
			// The cancelsearch value stands in for lid when lid is missing. So cancelsearch=4 with
			// no lid gives lid 4.
			int temp = BoolParser.parseIntOr(request.getParameter("cancelsearch"),-1);
			lid = BoolParser.parseIntOr(request.getParameter("lid"),-1);
			if (lid == -1 && temp > -1)
				lid = temp;
		} else if (parameters.containsKey("precache") ) {
			// pageStr still holds the "page" value when one was given. So any page or pages text
			// that produced no page set is rejected here as invalid.
			if (pageStr != null && pages == null) {
				this.requestType = -1;
				txt = appendLine(txt,"pages parameter invalid:  " + pageStr);
				invalidPages = true;
			} else {
				if (isPrecache())
					requestType = 110;
				else
					requestType = 109;
			}
		} else {
			// With no page and no page set, the request is for document metadata.
			if (pageNumber == -1 && pages == null) {
				requestType = 100;
				// no page number specified you get the document metadata
			} else if (page == -1 && pages == null) {
				requestType = -1;
				txt = appendLine(txt,"No page number specified");
			} else if (isPrecache()) {
				// thumb request for a page
				requestType = 104;
			} else if(receivePageCount){ // if the client need only to know pageCount,
					// and don't need page to be sent, than set special requestType,
					// thereafter only pageCount is sent.
				requestType = 111;
			} else {
				// normal page
				requestType = 101;
			}
		}

		// Sends the collected reasons, along with the invalid-pages flag, in the exception.
		if (requestType == -1)
			if (txt != null && txt.length() > 0)
				throw new RequestException(txt.toString(),invalidPages);
			else
				throw new RequestException("Reason unknown");

		return txt.toString();
	}
	@Override
	protected boolean isDocumentRequired() {
		return true;
	}

	/**
	 * Reads the request body, one char per byte.
	 * @param request request whose body is read
	 * @param gzip whether gzip encoding was used
	 * @return StringBuffer with the body, or null if there is no input stream
	 * @throws IOException bad request stream cant be read
	 */
	private StringBuffer readRequestBody(final HttpServletRequest request, final boolean gzip) throws IOException {
		// Maps each byte to one char from 0 to 255, using a 100 KB buffer. The stream is closed in
		// the finally block even if a read fails.
		StringBuffer baos = null;
		InputStream uncompressedInputStream = null;
		InputStream is = request.getInputStream();
		if(is != null) {
			if(gzip)
				uncompressedInputStream = new GZIPInputStream(is);
			else
				uncompressedInputStream = is;
		}
		if (uncompressedInputStream != null) {
			try {
				baos = new StringBuffer();
				int pointer = 0;
				byte[] buff = new byte[100 * 1024];
				while ((pointer = uncompressedInputStream.read(buff)) != -1) {
					for (int i = 0; i < pointer; i++) {
						   // The mask stops sign extension, so byte -1 becomes char 255 instead of
						   // 0xFFFF.
						   baos.append((char)(buff[i] & 0xFF));
					}
				}
			} finally {
				if (uncompressedInputStream != null)
					uncompressedInputStream.close();
			}
		}
		return baos;
	}

	/**
	 * Bulk requests return the body text; every other type returns the resource parameter value.
	 */
	public String getResultFormat() {
		if (requestType == 106)
			return bulkData;
		return resource;
	}

	/**
	 * "yes", "true" and "1" in any case give true, while any other non-empty value gives false,
	 * even when the default is true. A missing or empty value gives the default.
	 */
	private boolean getBooleanParam(String paramName, boolean defaultVal, HttpServletRequest r) {
		String param;
		boolean ans = defaultVal;
		param = r.getParameter(paramName);
		if (param != null && param.length() > 0) {
			if(param.toLowerCase(Locale.ENGLISH).equals("yes") || param.toLowerCase(Locale.ENGLISH).equals("true")
				|| param.toLowerCase(Locale.ENGLISH).equals("1")) {
				ans = true;
			}
		}
		return ans;
	}

	/**
	 * Returns true when every bit of flagMask is also set in targetFlag. Target 6 with mask 2
	 * gives true; with mask 3 it gives false.
	 */
	public static boolean hasFlags(boolean val, int targetFlag, int flagMask) {
		if ((targetFlag & flagMask) == flagMask)
			return true;
		else
			return false;
	}

	/**
	 * Reads the numeric "mode" parameter, 0 if missing or invalid.
	 */
	private int readMode(HttpServletRequest request) {
		String value = request.getParameter("mode");
		int ans = 0;
		if (value != null) {
			try {
				ans = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				ans = 0;
			}
		}
		return ans;
	}
	// setters and getters
	@Override
	public int getRequestType() {
		return this.requestType;
	}
	public int getMaxRows() {
		return pageNumber;
	}
	public void setPageNumber(int page) {
		this.pageNumber = page;
	}
	/**
	 * @return Returns the page number.
	 */
	public int getPageNumber() {
		return pageNumber;
	}
	public int getThumbnailSize() {
		return thumbSize;
	}

	public SearchQuery getDocument() {
		return searchDocument;
	}

	public int getSearchId() {
		return lid;
	}

	public boolean isCached() {
		return receivePageCount;
	}

	public boolean isExpanded() {
		return pages != null;
	}

	/**
	 * Needs a page set, so call it only when isExpanded is true.
	 */
	public boolean supportsFormat(int i) {
		return pages.contains(new Integer(i));
	}

	/**
	 * Returns the number of requested pages, or -1 when no page set was parsed.
	 */
	public int getLimit() {
		if (pages == null)
			return -1;
		return pages.size();
	}

	public Object getPayload() {
		return null;
	}

	public Iterator iteratePages() {
		if (pages != null)
			return pages.iterator();
		return null;
	}

	public boolean isPrecache() {
		return precache;
	}
	public void setPrecache(boolean precache) {
		this.precache = precache;
	}
}
