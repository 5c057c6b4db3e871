package ji.server.burner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import ji.parser.xml.tag.jiMessageNode;
import ji.server.control.UrlFactory;
import ji.server.burner.data.RedactionPolicyWrapper;
import ji.server.burner.xml.jiRedaction;
import ji.server.util.ServerProperties;
import view.util.ConfigStore;
import view.util.LoggableMessage;
import view.util.StringUtil;

import startji.logging.jiLogManager;

/**
 * Schedules and executes individual burns.
 */
public abstract class ScheduledBurnProcessor implements Runnable, BurnCallback,
		BurnTask {
	/**
	 * state moves from 0, 1 or 3 to 2 when start() starts a thread, and from 1 to 4 to 5
	 * when stop() asks for a stop. run() maps 2 to 3, 4 to 1 and 5 to 0 as it exits.
	 */
	protected ConfigStore config;
	protected RedactionController manager;
	protected boolean running = false;

	// the current processing state
	protected int state = 0;

	// the thread handling the process burn method
	private Thread thread;

	// the maximum number of async processor threads allowed
	protected int maxParallel;

	/** signals we are currently processing */
	protected boolean processing;

	// the URL for submitting redactions
	protected String redactionUrl;

	// the servlet for submitting redactions
	protected String redactionServlet;

	// the URL for uploading redactions
	protected String uploadUrl;

	// the servlet for uploading redactions
	protected String uploadServlet;

	// the parameters to append to the upload command
	protected ArrayList uploadParameters;

	// the pool of redaction processors available for use
	protected Stack idleProcessors;

	// the pool of redaction processors in use
	protected Set busyProcessors;

	private boolean addDocId;

	/**
	 * Constructor.
	 * 
	 * @param config
	 *            the server configuration
	 * @param manager
	 *            the redaction manager
	 * @throws BurnException
	 *             if the configuration is invalid
	 */
	public ScheduledBurnProcessor(ConfigStore config,
			RedactionController manager) throws BurnException {
		this.config = config;
		this.manager = manager;

		// get the maximum number of processors
		this.maxParallel = ServerProperties.getIntParam(config,
				"max.parallel.redactions", 5, null, 1, this.manager);

		// initialise the pool
		this.idleProcessors = new Stack();
		this.busyProcessors = new HashSet();

		// create all the processors
		for (int i = 0; i < maxParallel; i++) {
			// The pool is filled once, with maxParallel processors. This class afterwards only
			// moves them between the idle stack and the busy set.
			idleProcessors.push(new RedactionProcessorThread(this, i,
					this.manager));
		}

		// The pool must exist first, because initialise() ends by starting every idle processor.
		// prepare() runs from here, before any subclass field initialiser.
		try {
			// initialise
			initialise();
		} catch (Exception e) {
			throw new ServerException("Initialisation Error.", e);
		}
	}

	/**
	 * Sets the running flag to true and processes any documents to be redacted.
	 */
	public void run() {

		// log that we are beginning
		log("Starting");

		// initialise() runs again on each start. A failure clears running, which ends any wait for
		// a free processor in executeBurn().
		try {

			// do some pre-burn work
			initialise();

		} catch (Exception e) {

			// record what happened
			e.printStackTrace();
			log(e.getMessage());

			// set running to false - maybe stops things from getting worse
			running = false;
		}

		cleanup();

		// stop any running processors.
		List idle;
		List busy;
		synchronized (this) {
			idle = new ArrayList(idleProcessors);
			busy = new ArrayList(busyProcessors);
		}
		releaseProcessors(idle.iterator());
		// Busy processors are stopped too, and the job each one held is unlocked.
		releaseProcessors(busy.iterator());
		manager.unlockProcessArea();

		// update the current state
		switch (state) {
		case 2:
			state = 3;
			break;
		case 4:
			state = 1;
			break;
		case 5:
			state = 0;
			break;
		}

		// log that we have now finished
		log("Stopped");
	}

	protected abstract void cleanup();

	/**
	 * Start processing any outstanding redactions.
	 * 
	 * @return the current process state
	 */
	public synchronized int start() throws BurnException {

		// Processing starts only from states 0, 1 and 3; in any other state the process area lock
		// is released at once. Any ServerException sets state 3 and is rethrown.
		try {

			// This is checked before locking, so this failure leaves no lock held.
			if (!manager.isConfigured()) {
				throw new ServerException(new jiMessageNode(1461,
						(String[]) null,
						"Batch Redaction identity credentials not set"));
			}

			// lock the process area from being accessed for modifications.
			manager.lockProcessArea();

			// run this until told to stop or manualy stopped
			log("starting jiScheduledBurnProcessor");

			// are we available
			if ((state == 0) || (state == 1) || (state == 3)) {

				// running now
				running = true;

				// update the state
				state = 2;

				// build and start the thread
				thread = new Thread(this);
				thread.setName("jiScheduledBurnProcessor");
				thread.start();
			} else {

				// unlock the process area
				manager.unlockProcessArea();
			}

		} catch (BurnException e) {

			// update the state
			state = 3;

			// log the exception
			logMessage(e.getMessageNode());

			// re-throw the exception
			throw e;
		}

		// return the current state
		return state;
	}

	/**
	 * Requests the processing to stop.
	 * 
	 * @return the current process state
	 */
	public synchronized int stop() {

		// running is cleared in every state, not only when a stop is requested.
		if ((state == 4) || (state == 2) || (state == 1) || (state == 3)) {

			// request stop
			state = 5;

			// log that we want to stop now
			log("Stopping");
		}

		// flag we are no longer running
		running = false;

		// return the current state
		return state;
	}

	/**
	 * Returns the current process state.
	 */
	public synchronized int getState() {
		return state;
	}

	public void join() {
		// Waits at most 5 seconds and returns even if the thread is still alive; an interrupt ends
		// the wait silently.
		if ((thread != null) && thread.isAlive()) {
			try {
				thread.join(5000);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void startProcessors(Iterator i) {
		RedactionProcessorThread processor = null;

		while (i.hasNext()) {
			processor = (RedactionProcessorThread) i.next();
			processor.start();
		}
	}

	/**
	 * An unlock failure is traced, and the remaining processors are still handled.
	 */
	protected void releaseProcessors(Iterator i) {
		RedactionProcessorThread processor = null;

		while (i.hasNext()) {
			processor = (RedactionProcessorThread) i.next();

			// stop
			processor.stop();

			// release the lock on any job it was working on
			try {
				if (processor.work != null) {
					manager.unlock(processor.work.job);
				}
			} catch (BurnException e) {
				manager.traceException("Error stopping a redaction processor",
						e);
			}
		}
	}

	/**
	 * Called when a redaction processor finishes its task.
	 */
	public void onEvent(RedactionProcessorThread processor) {

		// The burn is completed only once the log reports every item complete; the processor is
		// returned to the pool either way.
		ScheduledRedactionTask task = processor.work;

		// did we finish the job
		if (task.outputWriter.isComplete()) {

			// close the list and update the log
			task.outputWriter.close();

			try {

				// compute the status
				int status = task.outputWriter.computeStatus();

				// add a burn attempt to the event
				task.job.addBurnAttempt(
						new jiMessageNode(1536,
								new String[] {
										task.outputWriter
												.getSuccessCount(),
										task.outputWriter
												.getPendingCount() }), status);

			} catch (Exception ex) {
				// Errors are logged rather than thrown, so the processor is still returned below.
				if (manager != null) {
					manager.log("", ex);
				}
			}

			try {

				// process the completed event
				completeBurn(task.job);

			} catch (BurnException ex) {
				if (manager != null) {
					manager.log("", ex);
				}
			}
		}

		// return the processor to the pool
		synchronized (this) {

			// return the processor to the pool
			busyProcessors.remove(processor);
			// Wakes executeBurn(), which waits on this object for an idle processor.
			idleProcessors.push(processor);
			this.notifyAll();
		}
	}

	/**
	 * Log that an event has occured.
	 * 
	 * @param message
	 */
	private void logMessage(jiMessageNode message) {
		if (message != null) {
			manager.log(message.getLogMessage());
		}
	}

	/**
	 * Log that an event has occured.
	 * 
	 * @param message
	 */
	protected void log(String message) {
		manager.log(message);
	}

	/**
	 * Redaction and upload each need a URL or a servlet. A URL wins and must convert through
	 * UrlFactory.toUrl; otherwise the servlet value goes into the URL field.
	 */
	public void initialise() throws Exception {
		String tmp;
		ArrayList tmpParameters;

		// we need a redaction url
		this.redactionUrl = config.getString("redaction.URL", ".",
				(String) null);
		this.redactionServlet = config.getString("redaction.servlet", ".",
				(String) null);

		this.uploadUrl = config.getString("upload.URL", ".", (String) null);
		this.uploadServlet = config.getString("upload.servlet", ".",
				(String) null);

		this.addDocId = ServerProperties.getBooleanParam(config,
				"addDocIdParameter", false);

		// do we have a url?
		if (StringUtil.isEmptyString(redactionUrl)
				&& StringUtil.isEmptyString(redactionServlet)) {
			throw new Exception(
					"Missing parameter: redaction.URL or redaction.servlet");
		} else if (!StringUtil.isEmptyString(redactionUrl)) {
			// convert the URL (checking it is ok)
			UrlFactory.toUrl(redactionUrl);
		} else {
			this.redactionUrl = redactionServlet;
		}

		// we need an upload url
		if (StringUtil.isEmptyString(uploadUrl)
				&& StringUtil.isEmptyString(uploadServlet)) {
			throw new Exception("Missing parameter: upload.URL or upload.servlet");
		} else if (!StringUtil.isEmptyString(uploadUrl)) {
			// convert the URL (checking it is ok)
			UrlFactory.toUrl(uploadUrl);
		} else {
			this.uploadUrl = uploadServlet;
		}

		// the upload parameters are optional
		tmp = config.getString("upload.parameters", ".", (String) null);

		// convert to an array
		if (!StringUtil.isEmptyString(tmp)) {

			// list to hold them
			tmpParameters = new ArrayList();

			// split by , or ;
			StringTokenizer tokenizer = new StringTokenizer(tmp, ",;");

			// add all the parameters
			while (tokenizer.hasMoreTokens()) {
				// Tokens are not trimmed and empty ones are skipped, so "a=1;;b=2, c=3" gives
				// "a=1", "b=2" and " c=3". Without the setting, the previous list, or null, is
				// kept.
				tmpParameters.add(tokenizer.nextToken());
			}

			// swap them in
			this.uploadParameters = tmpParameters;
		}

		// get the subtype to perform any inits they may have
		prepare();

		// instruct all processors to start up
		startProcessors(idleProcessors.iterator());
	}

	public abstract void prepare() throws Exception;

	/**
	 * A ServerException from shouldBurn() is recorded on the job as an attempt with status 100.
	 */
	protected void processBurn(jiScheduledBurn job) {

		try {

			// allow overriding of the filter to allow us to reuse this class
			if (shouldBurn(job)) {

				// process the burning of this document.
				executeBurn(job);
			}
		} catch (BurnException ex) {
			if (manager != null) {
				manager.log("", ex);
			}

			// update this item with this message
			job.addBurnAttempt(jiMessageNode.createMessageNode(
					ex.getMessageNode()), 100);
		}
	}

	private void executeBurn(jiScheduledBurn job) {

		// stage tells the error path how far the burn got: 0 before the status update, 1 while
		// reading annotations, 2 after that, 3 once a task is built.
		int stage = 0;

		Iterator i;
		jiScheduledBurn item;
		ScheduledRedactionTask task;
		BurnLog log = null;

		try {

			// update the status
			job.newStatus(null, 3);

			stage = 1;

			// step 1. Get the annotations from the data store
			String annotations = job.getAnnotations(true);

			if (annotations != null) {

				stage = 2;

				// Our items to notify on
				List items = manager.getBurnList(job);

				// get a log ID
				log = manager.getBurnLog(job, items.size());

				// step 2. Traverse the redaction list and burn each annotation
				for (i = items.iterator(); i.hasNext();) {

					// get a redaction to process asynchronously
					item = (jiScheduledBurn) i.next();

					// Only retrying items are submitted; successful items and any others are
					// counted finished without a task.
					if (log.isSuccess(item.getInternalDocId())) {

						// flag we finished
						log.markFinished();
					} else if (log.isRetrying(item.getInternalDocId())) {

						// create a task
						task = new ScheduledRedactionTask(manager, job, item, annotations,
								job.getAnnotationEncoding(),
								job.getAnnotationContentTransferEncoding(),
								job.getAnnotationFormat(), log, null,
								addDocId);

						stage = 3;

						// search for a processor which is not busy
						manager.log("Obtaining burn processor to process "
								+ task.burn.getDocumentId());

						// Waits up to 10 seconds at a time for a free processor, releasing this
						// object's lock meanwhile. If running is cleared first, the task is
						// dropped unsubmitted.
						while (running) {

							// do we have any free processors
							synchronized (this) {

								// do we have an idle processor
								if (!idleProcessors.isEmpty()) {

									// get a free processor
									RedactionProcessorThread t = (RedactionProcessorThread) idleProcessors
											.pop();

									// flag we obtained a processor
									manager.log("Obtained burn processor ( "
											+ t.getId()
											+ ") to process "
											+ task.burn.getDocumentId());

									// mark it busy
									busyProcessors.add(t);

									// submit for processing
									t.submit(task);

									// we need to get a task to work on
									break;
								} else {

									// wait for 10 seconds and recheck
									wait(10000);
								}
							}
						}
					} else {

						// flag we finished
						log.markFinished();
					}
				}
			}

			// do we have a job
			if (log.isComplete()) {

				// close the list and update the log
				log.close();

				// compute the status
				int status = log.computeStatus();

				// add a burn attempt to the event
				job.addBurnAttempt(
						new jiMessageNode(1536,
								new String[] { log.getSuccessCount(),
										log.getPendingCount() }), status);

				// process the completed event
				completeBurn(job);
			}
		} catch (Exception ex) {

			// get the tracer
			manager.traceException(ex.getMessage(), ex);

			// log the message
			manager.log(ex.getMessage());

			// On failure the log is still closed, an attempt is recorded and completeBurn() is
			// run, which writes the status file and unlocks the job.
			try {

				if (log != null) {
					log.close();
				}

				// is this a server exception
				if (ex instanceof ServerException) {

					// add a burn attempt to the event
					job.addBurnAttempt(
							jiMessageNode
									.createMessageNode(((ServerException) ex)
											.getMessageNode()), 150);
				} else {

					// By stage: 0 gives message 1367 with status 200, 1 gives message 526 with
					// status 101, and later stages give a data store error with status 150.
					jiMessageNode msg = null;
					int status = 150;

					// get the error message
					switch (stage) {
					case 0:
						msg = new jiMessageNode(1367,
								new String[] { job.getId() + ".status" });
						status = 200;
						break;
					case 1:
						msg = new jiMessageNode(526);
						status = 101;
						break;

					default:
						msg = jiMessageNode.dataStoreError(ex);
						break;
					}

					// add a burn attempt to the event
					job.addBurnAttempt(msg, status);
				}

				// process the completed event
				completeBurn(job);

			} catch (BurnException ex2) {
				ex2.printStackTrace();
				manager.traceException(ex2.getMessage(), ex2);
			}
		}
	}

	/**
	 * Called when the all attemped burns have completed. The main objective is
	 * to allow error conditions which should be retied a set numer of times to
	 * be altered to ensure they are re-tried.
	 * 
	 * @param job
	 *            the burn to be completed.
	 * @throws BurnException
	 *             any unexpected errors
	 */
	public void completeBurn(jiScheduledBurn job) throws BurnException {
		// Defaults to 3. The policy's maxBurnAttempts parameter overrides it, and a non-numeric
		// value is logged and ignored.
		int maxBurnAttempts = 3;
		StatusFile scheduleStatus = job.getScheduleStatus();
		BurnResponse response = scheduleStatus.getLastEntry();

		// do we have a max number of burn attempts in the properties
		ConfigStore properties = getBurnConfig(job);

		if ((properties != null) && properties.hasKey("maxBurnAttempts")) {
			try {
				maxBurnAttempts = Integer.parseInt(properties
						.getValue("maxBurnAttempts"));
			} catch (NumberFormatException e) {
				log("Invalid maxBurnAttempts parameter value: "
						+ properties.getValue("maxBurnAttempts"));
			}
		}

		// switch on the status
		switch (response.status) {
		case 49:
			log("Burn completed:  " + job.getExternalId());
			break;
		case 101:
			log("Annotation template not found for: " + job.getExternalId()
					+ "; annotation file=" + job.getBurnPolicy()
					.getAnnotationsSource());
			break;
		case 102:
			log("Document not found for:  " + job.getExternalId()
					+ "; document=" + job.getDocumentId());
			break;
		case 201:
			log("Document save failed:  " + job.getExternalId());
		// Status 201 has no break, so a save failure is also logged here and retried like 150.
		case 150:
			log("Burn failed for:  " + job.getExternalId());

			// re-try the burn up to the max number of times
			if (response.burnAttempts < maxBurnAttempts) {

				// set it to retry
				response.status = 2;
			}

			break;
		case 151:
			log("Document redaction partially completed: " + job.getId());

			// re-try this redaction the max number of times
			if (response.burnAttempts < maxBurnAttempts) {

				// set it to retry
				response.status = 2;
			}
			break;
		case 200:
			log("Data store not accessible:  " + job.getExternalId());
			break;
		case 804:
			log("Data store error for:  " + job.getExternalId());
			break;
		default:
			log("No action for status: " + job.getExternalId() + "; status="
					+ response.status);
		}

		// and write out any entries to file
		try {
			// Only unwritten entries are appended, so the change above reaches the file only if
			// the last entry was still unwritten.
			scheduleStatus.writeEntries();
		} catch (IOException ex) {
			log(ex.getMessage());
			jiLogManager.handleException(job.getId(), ex);
		}

		// unlock the file we are burning
		manager.unlock(job);
	}

	private ConfigStore getBurnConfig(jiScheduledBurn job) {
		jiRedaction burn;
		ConfigStore properties = null;
		RedactionPolicyWrapper policy = job.getBurnPolicy();

		if (policy != null) {
			burn = policy.getRedaction();

			// get the parameters
			if (burn != null) {
				properties = burn.getParameters();
			}
		}
		return properties;
	}

	/**
	 * Performs any specific check to ensure this annotation job should be run.
	 * 
	 * @param job
	 *            the burn to be processed
	 * @return true if it should
	 * @throws BurnException
	 *             any unexpected error.
	 */
	public boolean shouldBurn(jiScheduledBurn job) throws BurnException {

		// lock the file in the data store - ensures we do not get it twice
		manager.lock(job);

		boolean due = false;
		try {

			// get the response for the schedule, including re-tries
			due = ScheduledBurnStore.isDue(job);
			return due;

		} catch (IOException ex) {

			// thrown when trying to read the status file
			throw new ServerException(new jiMessageNode(1419, job.getId()), ex);
		} finally {
			if (!due) {
				manager.unlock(job);
			}
		}
	}

	public String getRedactionUrl() {
		return redactionUrl;
	}

	public List getUploadParameters() {
		return uploadParameters;
	}
}
