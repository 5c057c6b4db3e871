package ji.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import ji.http.HttpDates;
import ji.http.ResponseHeader;
import ji.logging.jiLogManagerProxy;
import ji.net.multipart.MultipartResponse;
import ji.v1event.EventSink;
import ji.v1event.FeedbackEvent;
import ji.v1event.FeedbackListener;
import startji.logging.jiLogManager;

/**
 * A request posted to a remote server whose reply is read as it comes: the subclass picks the
 * handler for the reply's type, and the feedback lines of the reply go to the feedback listeners
 * (0 completed, 1 failed, 13 unrecoverable error, 20 user input required).
 */
public abstract class DataTransfer {

	protected final URL url;
	protected final EventSink eventSink;
	protected final String logId;
	protected MultipartResponse responseHandler;
	private final List<FeedbackListener> listeners = new ArrayList<FeedbackListener>();
	private final jiLogManagerProxy logger;
	private boolean success;

	public DataTransfer(URL url, EventSink eventSink, String logId) {
		this.url = url;
		this.eventSink = eventSink;
		this.logId = logId;
		this.logger = new jiLogManagerProxy(logId);
	}

	public void addFeedbackListener(FeedbackListener listener) {
		listeners.add(listener);
	}

	/** Tells the listeners; a completion makes the transfer a success, any failure undoes it. */
	public void fireFeedback(int type) {
		if (type == 0) {
			success = true;
		} else if (type == 1 || type == 13) {
			success = false;
		}
		FeedbackEvent event = new FeedbackEvent(this, type);
		for (FeedbackListener l : listeners) {
			l.feedbackReceived(event);
		}
	}

	public boolean isSuccess() {
		return success;
	}

	/** Called when the whole reply has been handled. */
	public void finish() {
	}

	/** Deletes what the reply left in files. */
	public void releaseResources() {
		if (responseHandler != null) {
			responseHandler.release();
		}
	}

	protected boolean isLogging() {
		return jiLogManager.isTrace(3);
	}

	protected void log(String message) {
		logger.log(message);
	}

	protected void log(String message, Throwable t) {
		logger.log(message, t);
	}

	/** A POST of the given content type, asking for a multipart reply; resume sends nothing more. */
	protected void prepareConnection(URLConnection uc, boolean resume, String type) throws IOException {
		uc.setDoOutput(true);
		uc.setDoInput(true);
		uc.setUseCaches(false);
		if (uc instanceof HttpURLConnection) {
			((HttpURLConnection) uc).setRequestMethod("POST");
		}
		uc.setRequestProperty("Content-Type", type);
		uc.setRequestProperty("Accept", "text/v1-multipart-response");
	}

	/**
	 * Reads the reply. Its header is the HTTP one, unless that has no boundary: then the body
	 * begins with the header lines, up to an empty line.
	 */
	protected void readResponse(InputStream is, HttpDates dates) throws IOException {
		ResponseHeader hdr = new ResponseHeader();
		for (int i = 0; dates.getHeaderValue(i) != null; i++) {
			if (dates.getHeaderKey(i) != null) {
				hdr.addHeader(dates.getHeaderKey(i), dates.getHeaderValue(i));
			}
		}
		if (hdr.getHeaderParam("Content-Type", "boundary") == null) {
			hdr.clear();
			String line;
			while ((line = MultipartResponse.readLine(is)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					hdr.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
		handleResponseType(hdr);
		responseHandler.read(is);
		finish();
	}

	protected abstract void handleResponseType(ResponseHeader hdr);
}
