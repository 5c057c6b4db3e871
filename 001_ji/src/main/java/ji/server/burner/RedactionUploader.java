package ji.server.burner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;

import ji.http.HttpDates;
import ji.http.ResponseHeader;
import ji.io.StreamUtils;
import ji.logging.jiLogManagerProxy;
import ji.net.DataTransfer;
import ji.net.cookie.CookieJar;
import ji.parser.xml.XmlPath;
import ji.parser.xml.tag.jiMessageNode;
import ji.server.burner.xml.jiBurnSpecNode;
import ji.server.control.UrlFactory;
import ji.server.response.Response;
import app.streamer.servlet.AbstractStreamerServlet;
import view.util.BoolParser;
import view.util.ConfigStore;
import ji.v1event.EventSink;

import startji.logging.jiLogManager;

/**
 * Handles data upload for remote burn servers
 */
public class RedactionUploader extends DataTransfer {

	/** The responseWriter showing completion / error state */
	private Response responseWriter;

	/** The Burn Spec */
	private jiBurnSpecNode burnSpec;

	/** Do we write the files to the responseWriter stream as we get them */
	private boolean inlineContent = false;

	/** The output file name if the file is not written inline */
	private File outputFile;

	/**
	 * Created only in setOutputFile, so that must be called before upload.
	 */
	private ji.net.multipart.MultipartData multipartData;

	private boolean storeInRepository = false;

	/**
	 * Constructor
	 *
	 * @param url The remote burn server URL
	 * @param listener The listener interested in data transfer events
	 * @param logId The log id
	 */
	public RedactionUploader(URL url, EventSink listener, String logId) {
		super (url, listener, logId);
	}

	public void setOutputFile(File outputFile)
	{
		this.outputFile = outputFile;
		this.multipartData = new ji.net.multipart.FileMultipartData(
			this.outputFile, this.logId);
	}

	public void setResponseWriter(Response responseWriter) {
		this.responseWriter = responseWriter;
	}

	@Override
	public void finish() {
		if (this.inlineContent) {
			try {
				this.responseWriter.finish();
			} catch (IOException ioe) {
				log("Error ending inline content", ioe);
			}
		}
	}

	public boolean isStoreInRepository() {
		return this.storeInRepository;
	}

	/**
	 * Posts the burn spec and keeps it for handleResponseType and upload. A non-200 HTTP reply
	 * raises IOException with the status message.
	 */
	public void send(jiBurnSpecNode burns, boolean resume, String type, Cookie[] cookies)
		throws Exception
	{
		this.burnSpec = burns;
		OutputStream os = null;
		URLConnection uc = null;
		HttpURLConnection hc = null;

		uc = BoolParser.openConnection(url, false, this.logId);
		if (uc instanceof HttpURLConnection) {
			hc = (HttpURLConnection)uc;
		}

		prepareConnection(uc, resume, type);
		// Sent on every request so the receiving server can tell this is a proxied redaction.
		uc.setRequestProperty("X-Proxy-Redaction",
			Boolean.toString(true)) ;
		// The cast requires an HTTP connection here, even though hc allows for a non-HTTP one.
		this.applyCookies((HttpURLConnection)uc, cookies);
		uc.connect();
		try {
			os = uc.getOutputStream();
			burns.write(os);
		} catch (Exception e) {
			log("Error sending redaction data to server.", e);
			throw e;
		} finally {
			// Flush and close run even when writing the spec fails.
			if (os != null) {
				os.flush();
				os.close();
			}
		}

		if (hc != null) {
			if (hc.getResponseCode() != HttpURLConnection.HTTP_OK){
				throw new IOException(hc.getResponseMessage());
			}
		}
		// For HTTP connections, header field 0 is the status line.
		String key = uc.getHeaderField(0);
		HttpDates dates = new HttpDates(uc);
		// Cookies from the reply are stored before the body is read.
		CookieJar.storeCookies(uc, this.logId);
		if (isLogging()) {
			log(key);
		}
		InputStream is  = uc.getInputStream();

		try {
			// An IllegalArgumentException, such as the one handleResponseType throws for an
			// unknown content type, is rethrown. The body is dumped only at trace level 3.
			readResponse(is, dates);
		} catch (IllegalArgumentException ie) {
			// If reading failed, dump the response when tracing
			if (jiLogManager.isTrace(3)) {
				StreamUtils.copy(is, System.out, 2048);
			}
			throw ie;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ie1) {
				jiLogManager.handleException(this.logId, ie1);
			}
		}
	}

	/**
	 * Method to upload the document being edited to a library.
	 */
	public jiMessageNode upload(String putDocumentURL,
								List metaDataList,
								Cookie[] cookies)
		throws IOException
	{
		ji.net.multipart.Part[] documents = null;
		jiMessageNode error = null;

		// Upload needs a fully read reply. Otherwise message 1756 is returned and nothing is
		// posted.
		if (this.responseHandler.isComplete()) {
			documents = this.responseHandler.getPartHandler().getDocuments();

			jiLogManagerProxy log = new jiLogManagerProxy(this.logId);

			ConfigStore documentProperties = this.burnSpec.getDocumentParameters();
			ji.net.multipart.MultipartUploader uploader =
				new ji.net.multipart.MultipartUploader(
					this.logId, UrlFactory.toUrl(putDocumentURL),
					log, this.multipartData);

			uploader.addParameter("op", "upload");
			uploader.setCookies(cookies);

			// Set the original document URL
			String originalDocURL = this.burnSpec.getValue(
				XmlPath.compile("filename[@url]"));

			if (originalDocURL==null) {
				error = new jiMessageNode(
					1530, (String[])null, false);
			}

			if (error==null) {
				uploader.addParameter("originalDocURL", originalDocURL);

				// Add parameters from the client to the server
				if (metaDataList!=null) {
					Iterator dps = metaDataList.iterator();

					String docParamName = null;
					String docParamValue = null;

					// Only names that have a value in the spec's document parameters are
					// forwarded. A null list or null properties adds nothing.
					if (documentProperties!=null) {
						while(dps.hasNext()) {
							docParamName = (String)dps.next();
							docParamValue = documentProperties.getValue(docParamName);
							if (docParamValue!=null) {
								uploader.addParameter(docParamName, docParamValue);
							}
						}
					}
				}

				// Go through the new documents and add them to the uploader
				if (documents!=null) {
					// Every returned document is posted as a "newDocument" part, in order.
					for (int docIdx = 0; docIdx < documents.length; docIdx++) {
						uploader.addPart("newDocument", documents[docIdx]);
					}
				}
			}
			if (error==null) {
			try {
				error = uploader.post();
			} catch (MalformedURLException mue) {
				log("URL posting document", mue);
				error = new jiMessageNode(1421,
										  new String[] {
					  						putDocumentURL
				   						  });
			} catch (Exception e) {
				log("Error posting document", e);
				error = new jiMessageNode(1425,
										  new String[] {
											e.getMessage()
										  });
			}
			}
		} else {
			error = new jiMessageNode(1756, (String [])null);
		}

		return error;
	}


	/**
	 * Called when a response type has been received.
	 */
	@Override
	protected void handleResponseType(ResponseHeader hdr) {
		// Only the multipart response type is accepted. Anything else throws
		// IllegalArgumentException.
		if ("text/v1-multipart-response".equals(hdr.getContentType())) {
			ji.net.multipart.PartHandler handler = null;
			// A redactionDest of "repository" (any case) writes parts to outputFile and flags them
			// for upload. Otherwise the parts go to the response writer with no file.
			if ("repository".equalsIgnoreCase(this.burnSpec
					.getDocumentParameter("redactionDest"))) {					
				handler = new ji.net.multipart.PartHandler(this.responseWriter,
					this, this.outputFile, this.logId);
				this.responseHandler =
						new ji.net.multipart.MultipartResponse(this, hdr, handler,
							this.eventSink, this.logId);
				this.storeInRepository = true;
			}
			else {
				handler = new ji.net.multipart.PartHandler(this.responseWriter,
						this, null, this.logId);
				this.responseHandler =
						new ji.net.multipart.MultipartResponse(this, hdr, handler,
							this.eventSink, this.logId);
				this.storeInRepository = false;
			}
		} else {
			throw new IllegalArgumentException(
				"Invalid responseType: " + hdr.getContentType());
		}

	}
	private void applyCookies(HttpURLConnection connection, Cookie[] cookies) {
		AbstractStreamerServlet.addCookies(connection, cookies,
			this.responseWriter);
	}
}
