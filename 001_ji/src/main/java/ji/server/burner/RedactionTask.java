package ji.server.burner;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.Cookie;

import ji.parser.xml.tag.jiMessageNode;
import ji.res.MessageLookup;
import ji.server.response.Response;
import ji.v1event.FeedbackEvent;
import ji.v1event.FeedbackListener;

import startji.logging.jiLogManager;

/**
 * Handles redactions
 */
public class RedactionTask extends RedactionBase implements FeedbackListener {
	/** The response into which the reply is written */
	private Response response;

	/** The temporary directory for the server */
	private File tempDir;

	/** Cookies to apply to the file burning servlet request or URLConnection */
	private Cookie[] cookies;

	/** The URL to which the redacted document is uploaded */
	private String destination;

	/**
	 * Constructor.
	 *
	 * @param logId The logId of the jiLogger
	 * @param serverUrl The server URL for accessing the documents
	 * @param destination The URL to which the redacted document is uploaded
	 * @param server The redaction server
	 * @param burn The jiScheduledBurn which encapsulates the redaction
	 * @param response The response into which the reply should be written
	 * @param cookies The cookies to send with the document post
	 */
	public RedactionTask(String logId, String serverUrl, String destination,
						 RedactionController server, jiScheduledBurn burn,
						 Response response, Cookie[] cookies) {
		super(logId, server, burn);
		this.cookies = cookies;
		this.response = response;
		this.tempDir = server.getTempDir() ;
		// Replaces the default that the RedactionBase constructor set from server.getRedactionUrl(), so
		// buildUrl uses the URL supplied by the caller.
		this.serverUrl = serverUrl;
		this.destination = destination;
	}

	/**
	 * The burn method. Sends the burn specification to the remote HTTP server,
	 * handles its reply and uploads the redacted document where required.
	 */
	public void burn() {
		jiMessageNode error = null;
		RedactionUploader ru = null;
		try {
			URL burnURL = buildUrl(server.getEnvironment());
			if (burnURL==null) {
				throw new Exception("Unable to generate burn server URL");
			}

			// Open a connection to the conversion servlet
			ru = new RedactionUploader(burnURL, null, sessionId);
			// feedbackReceived is the only place that moves the burn to status 4, 150 or 50 from
			// engine events, so it is registered before send.
			ru.addFeedbackListener(this);

			ru.setResponseWriter(this.response);
			this.response.writeHeaders();
			// When the reply is stored in the repository, the uploader writes the returned parts
			// under the server's temp directory.
			ru.setOutputFile(tempDir);
			server.traceNet(burnURL.toExternalForm());
			// Do the redaction; handle the response events as they come in.
			burn.getBurnSpec().setValue("redactionId", this.burn.getId());
			ru.send(burn.getBurnSpec(), false, "text/xml", this.cookies);
			
			// storeInRepository is true only when the spec's redactionDest is "repository".
			// Otherwise the reply has already been streamed to the client.
			if(ru.isStoreInRepository() && ru.isSuccess()) {
				this.response.sendStatus(0, MessageLookup.lookup(1752, sessionId) + '\n');	// "Storing document..."
				// The document has been redacted and now needs to be stored.
				jiMessageNode uploadError = ru.upload(destination, server.getUploadParameters(), cookies);
				if (uploadError==null) {
					response.sendMessage(10, 200, "");
					response.sendMessage(13, -103, "redactionComplete");
					response.sendMessage(10, -103, MessageLookup.lookup(1702, burn.getId()));
					this.burn.newStatus(null, 49);
				}
				else {
					response.sendMessage(13, -103, "redactionFailed");
					response.sendMessage(10, -103, MessageLookup.lookup(1702, this.burn.getId()));
					this.burn.addBurnAttempt(uploadError, 201);					
				}
			} else {
				// Deletion needs both the spec flag and status 4, which feedbackReceived sets on a
				// type 0 ("Burn Completed") event.
				if (this.burn.getBurnSpec().hasValue("deleteOnCompletion", "true")
						&& this.burn.getBurnStatus().getCode() == 4) {
					try {
						server.deleteScheduledBurn(burn);
					} catch(BurnException be) {
						jiLogManager.handleException(this.burn.getId(), be);
					}
				}
			}
			this.response.finish();
		} catch (BurnException be) {
			error = jiMessageNode.createMessageNode(be.getMessageNode());
			this.server.traceException(be.getMessage(), be);
			server.log(be.getMessage());
		} catch (MalformedURLException mfue) {
			error = new jiMessageNode(1421, mfue.getMessage());
			this.server.traceException(mfue.getMessage(), mfue);
			server.log(mfue.getMessage());
		} catch (IOException ioe) {
			error = new jiMessageNode(1422, ioe.getMessage());
			this.server.traceException(ioe.getMessage(), ioe);
			server.log(ioe.getMessage());
		} catch (Exception e) {
			this.server.traceException(e.getMessage(), e);
			error = new jiMessageNode(1069, e.getMessage());
		} finally {
			// Uploader resources are released on every path, including upload failures and
			// exceptions.
			if (ru != null) {
				ru.releaseResources();
			}
		}
		// The error is sent only after the uploader has been released. The failed status is
		// recorded first, so it stands when the client is gone; the headers come before the message.
		if (error!=null) {
			try {
				this.burn.newStatus(error, 150);
				response.writeHeaders();
				response.sendMessage(10, -100,
									error.getLogMessage());
				response.markClosed();
				reportStatus();
			}  catch (IOException ioe) {
				reportStatus();
			}
		}
	}

	/**
	 * A callback for events sent from a redaction engine.
	 * @param item The redaction item describing the feedback.
	 */
	public void feedbackReceived(FeedbackEvent item) {
		try {
			// Event types other than 0, 1, 13 and 20 leave the burn status unchanged.
			switch (item.getType()) {
				case 0:
					this.burn.newStatus(new jiMessageNode(1688, (String[]) null, "Burn Completed"),
										4);
					break;
				case 1:
					this.burn.newStatus(new jiMessageNode(1685, (String[]) null, "Failed"),
										150);
					break;
				case 13:
					this.burn.newStatus(new jiMessageNode(1685, (String[]) null, "Unrecoverable Error"),
										150);
					break;
				case 20:
					this.burn.newStatus(new jiMessageNode(1702, (String[]) null, "User input required"),
										50);
					break;

			}
		} catch (IOException e) {
			jiLogManager.handleException(sessionId, e);
		}
	}
}
