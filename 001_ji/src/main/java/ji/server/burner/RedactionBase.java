package ji.server.burner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.server.control.UrlFactory;
import app.streamer.servlet.ServletConnection;
import view.util.BoolParser;

/**
 * Abstract base class for redaction operations.
 */
public abstract class RedactionBase {
	/** The scheduled burn being processed. */
	public jiScheduledBurn burn;

	protected BurnLog outputWriter;

	protected String serverUrl;

	protected RedactionController server;

	protected String sessionId;

	/**
	 * Constructor.
	 * @param sessionId  Unique identifier of this request.
	 * @param server     PDF redaction server object.
	 * @param burn       The scheduled burn.
	 */
	public RedactionBase(String sessionId,
						 RedactionController server,
						 jiScheduledBurn burn) {
		this.sessionId = sessionId;
		// Defaults to the server's redaction URL; subclasses may replace it, as RedactionTask does.
		this.serverUrl = server.getRedactionUrl();
		this.server = server;
		this.burn = burn;
	}

	protected void reportStatus() {
		try {
			// Does nothing without an output writer. Write errors are logged, never thrown.
			if (this.outputWriter != null) {
				this.outputWriter.logEntry(
					this.burn.getInternalDocId(),
					this.burn.getDocumentTitle(null),
					1);
			}
		} catch (IOException io) {
			logError("Redaction error", io);
		}
	}


	/**
	 * Returns the prefix used for log messages of this burn
	 *
	 * @return the internal document id followed by a separator
	 */
	private final String getLogPrefix() {
		// e.g. internal doc id "D42" gives the prefix "D42: ".
		return this.burn.getInternalDocId() + ": ";
	}

	/**
	 * Log a message with the document prefix
	 *
	 * @param msg the message to log
	 */
	private void logMessage(String msg) {
		this.server.log(getLogPrefix() + msg);
	}

	/**
	 * Log error message
	 * @param msg the message
	 * @param th the exception
	 */
	private void logError(String msg, Throwable th) {
		this.server.log(getLogPrefix() + msg, th);
	}

	protected URLConnection openConnection(URL conversionServerURL,
			BurnMarker marker) throws Exception {
		// For a servlet context, an in-process connection is tried first. An IOException while
		// building the stub request or response falls back to a normal connection.
		if (marker instanceof ServletBurnContext) {
			ServletBurnContext context = (ServletBurnContext) marker;
			ServletConnection result = null;
			try {
				HttpServletRequest req = ServletConnection.createStubRequest(
						conversionServerURL, "GET");
				HttpServletResponse rsp = ServletConnection
						.createStubResponse(conversionServerURL);
				result = new ServletConnection(conversionServerURL, context.getContextPath(),
						conversionServerURL, req, rsp, context.getServletContext(),
						this.server);
			} catch (IOException ioe) {
				logMessage("Unable to use in-servlet context, retrying with normal connection");
			}
			if (result != null) {
				return result;
			}
		}
		// Used for other markers and as the fallback when the in-servlet connection can't be
		// built.
		return BoolParser.openConnection(conversionServerURL, false, this.sessionId);
	}

	/**
	 * Builds the URL we want to use to connect to the burning server
	 *
	 * @param marker the burn environment
	 * @return the complete server URL
	 */
	protected URL buildUrl(BurnMarker marker) throws UnsupportedEncodingException {
		// Combines the burn environment with serverUrl, so serverUrl must be final before this is
		// called.
		return (UrlFactory.toUrl(marker, serverUrl));
	}
}
