package ji.server.burner;

import ji.burn.jiBurnerEvent;
import ji.burn.jiBurnerListener;
import ji.logging.jiLogger;
import ji.server.response.Response;

import startji.logging.jiLogManager;

/**
 * This listener class intercepts burn progress notifications and passes them to
 * the response.
 */
public class BurnProgressListener implements jiBurnerListener {
	String documentId;
	jiLogger logger;
	Response response;
	/**
	 * Both stay 1 unless set from elsewhere in the package, so progress normally equals percent.
	 */
	int segments = 1;
	int segment = 1;

	/**
	 * Create a new burn progress listener.
	 */
	public BurnProgressListener(Response response, jiLogger logger,
			String documentId) {
		this.logger = logger;
		this.response = response;
		this.documentId = documentId;
	}

	/**
	 * Called when the jiBurner sends feedback on the progress of the burning
	 * process.
	 * 
	 * @param evt
	 *            the event information from the burner
	 */
	public void burnUpdate(jiBurnerEvent evt) {

		try {

			int percent = evt.getPercent();

			if (percent >= 0 && percent <= 100) {

				// scale the progress to the current segment
				int progress = percent / segments;

				if (segment > 1) {
					// Each segment gets an equal share, e.g. segments 3, segment 2 and 50 percent
					// give 16 + 33 = 49.
					progress += (100 / segments) * (segment - 1);
				}

				response.sendStatus(progress, evt.getText());

			} else {

				// of the msg is unrecognized then fill in with a generic msg
				response.sendMessage(13, percent, evt.getText());
			}

		} catch (Exception ex) {
			// Errors are logged against the document and not passed back to the burner.
			jiLogManager.handleException(documentId, ex);
		}
	}

	/**
	 * Release resources.
	 */
	public void release() {
		this.logger = null;
		this.response = null;
	}
}
