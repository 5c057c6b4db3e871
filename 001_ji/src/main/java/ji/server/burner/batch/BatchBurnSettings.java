package ji.server.burner.batch;

import java.util.List;

import ji.server.burner.BurnException;
import ji.server.burner.RedactionPersistence;

public interface BatchBurnSettings extends RedactionPersistence
{
	/**
	 * Name and default pairs, where a null default supplies no value. Durations take a unit suffix
	 * such as s or m. If a start and stop time are equal, as with both 00:00,
	 * BatchScheduleThread.prepare treats the window as a full 24 hours from the start time.
	 */
	public static final String[][] DEFAULT_PARAMETERS = {
		{"run.on.start", "true"},						// if true start the service on start up
		{"static.selection.frequency", "15s"},			// frequency to process static docs
		{"dynamic.selection.frequency", "60m"},			// frequency to search for dynamically created documents
		{"delay.to.burn", "10s"},						// minimum age of a scheduled burn before it is processed
		{"static.start.time.HHmm", "00:00"},			// start of the static processing window
		{"static.stop.time.HHmm", "00:00"},				// end of the static processing window
		{"dynamic.start.time.HHmm", "00:00"},			// start of the dynamic processing window
		{"dynamic.stop.time.HHmm", "00:00"},			// end of the dynamic processing window
		{"run.monday", "true"},
		{"run.tuesday", "true"},
		{"run.wednesday", "true"},
		{"run.thursday", "true"},
		{"run.friday", "true"},
		{"run.saturday", "true"},
		{"run.sunday", "true"},
		{"redaction.URL", null},						// redaction server URL
		{"redaction.servlet", null},					// redaction servlet name
		{"addDocIdParameter", "false"},					// if true then append the doc id to the URL
		{"userID", null},								// user id
		{"logFileCount", "10"},							// Number of log files to keep
		{"logFileSize", "5242880"},						// Maximum log file size (bytes)
		{"schedulereport", "session"},					// Scheduler report frequency
		{"burn.policy.timeout", "30m"},					// Timeout waiting for the burn policy to load
		{"max.parallel.redactions", "5"},				// Maximum number of simultaneous document redactions
	};

	/**
	 * AbstractBatchScheduler always throws here, so only a subclass can provide dynamic
	 * scheduling.
	 */
	public List getProcessName() throws BurnException;
	
	public long getPolicyTimeout();
}
