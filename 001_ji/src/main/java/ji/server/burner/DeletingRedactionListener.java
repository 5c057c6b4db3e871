/*
 * Reports itself as always configured with no configuration object, and deletes the scheduled burn
 * both when a redaction is cancelled and when it completes.
 */
package ji.server.burner;

/**
 * A burn manager that always deletes redactions
 */
public class DeletingRedactionListener extends BurnManager {

	public boolean isConfigured() {
		return true;
	}

	public RedactionConfiguration getConfiguration() {
		return null;
	}

	public void redactionCancelled(jiScheduledBurn redaction)
			throws BurnException {
		deleteScheduledBurn(redaction);
	}

	public void redactionCompleted(jiScheduledBurn redaction)
			throws BurnException {
		deleteScheduledBurn(redaction);
	}

}
