/*
 * Serves as the base for repositories configured from a ConfigStore. initialize reads the document
 * URL template and builds the URL rewriter that wrapDataSource uses. It also decides how document
 * modification is detected, and throws if either setting is unusable. Subclasses supply
 * getLastModified, which isModifiedSince calls and compares with the client's date when documents
 * are not uniquely identified. The logging helpers write only when jiLogManager.isTrace(24) holds
 * and a logger was given, and the request variants prefix the client address and session id.
 * initialize must run before wrapDataSource or isModifiedSince, because both read state that it
 * sets.
 */
package ji.server.repository;

import java.io.IOException;
import java.util.Date;

import ji.document.datasource.DataSource;
import ji.logging.jiLogger;
import ji.server.util.ServerProperties;
import ji.server.util.UrlRewriter;
import ji.server.util.UrlRewritingDataSource;
import ji.streamer.client.RequestContext;
import view.util.ConfigStore;

import startji.logging.jiLogManager;

/**
 * An abstract repository that is configured with the normal servlet
 * configuration options.
 */

public abstract class ConfigurableRepository extends RepositoryBase {

	// prototype used for creating repository request URLs (set in initialize)
	protected String docUrlPrototype;
	protected jiLogger logger;
	/**
	 * When true, isModifiedSince reports every document as unchanged without contacting the
	 * repository.
	 */
	protected boolean uniqueIdentified=false;
	/**
	 * 0 selects Last-Modified comparison and 1 selects ETag; initialize overwrites this from
	 * configuration.
	 */
	protected int checkMethod= 0; // default check method is last-modified
	/**
	 * Built in initialize; wrapDataSource asks it whether data sources need URL remapping.
	 */
	private UrlRewriter repositoryOptions;
	
	public ConfigurableRepository(String rBaseURL) {
		super(rBaseURL);
	}
	
    public void initialize(ConfigStore cstore, jiLogger logger) throws Exception {
		
		// Assigned first so that the log calls below can write.
		this.logger = logger;
		// Falls back to the ${originalDocURL} template when the key is absent; an empty configured
		// value fails the check below.
		docUrlPrototype = ServerProperties.getString(cstore, "docURLPrototype", "${originalDocURL}");
		if (jiLogManager.isTrace(24) && logger!=null) {
			repositoryOptions = new UrlRewriter(cstore, logger);
		} else {
			repositoryOptions = new UrlRewriter(cstore);
		}
		
		if (docUrlPrototype!=null && docUrlPrototype.length()>0) {
			log("Base repository URL configured as " + docUrlPrototype);
		} else {
			log("repositoryURL specified incorrectly (" + docUrlPrototype+")");
			throw new Exception("Configuration error, see servlet logs.");
		}
		boolean configValid = false;

		// The legacy flag only produces a warning here; it is still honoured by the next
		// statement.
		if (ServerProperties.getString(cstore, "modifiedDocumentsUniquelyIdentified", null) != null) {
			log("WARNING: The modifiedDocumentsUniquelyIdentified parameter is deprecated and may be removed in future versions. Please set modifiedDocumentCheckMethod=uniqueid instead.");
		}
		uniqueIdentified = ServerProperties.getBooleanParam(cstore, "modifiedDocumentsUniquelyIdentified", false);			
				
			// A true legacy flag skips modifiedDocumentCheckMethod entirely. Otherwise the method
			// name picks the mode, matched ignoring case and defaulting to lastmodified: for
			// example "ETag" gives checkMethod 1, and "uniqueid" sets uniqueIdentified instead.
			if (!uniqueIdentified) {
				String method = ServerProperties.getString(cstore, "modifiedDocumentCheckMethod", "lastmodified");
				if (method!=null) {
					if (method.equalsIgnoreCase("etag")) {
						log("Modified documents are not uniquely identified");
						log("Using the ETag method of checking whether documents have been modified.");
						checkMethod = 1;
						configValid = true;
					} else if (method.equalsIgnoreCase("lastmodified")) {
						log("Modified documents are not uniquely identified");
						log("Using the Last-Modified method of checking whether documents have been modified.");
						checkMethod = 0;
						configValid = true;
					} else if (method.equalsIgnoreCase("uniqueid")) {
						log("Modified documents are uniquely identified, no modification checks will be done with the source repository.");
						uniqueIdentified = true;
						configValid = true;
					} else {
						log("The modifiedDocumentCheckMethod parameter must be set to a valid value. Please consult the documentation for acceptable values.");
					}
				} else {
					log("The modifiedDocumentCheckMethod parameter must be set to a valid value. Please consult the documentation for acceptable values.");
				}
			} else {
				log("Modified documents are uniquely identified, no modification checks will be done with the source repository.");
				configValid = true;
			}
		
		// Any unrecognised method name arrives here with configValid still false, so startup fails
		// after the message has been logged.
		if (!configValid) {
			throw new Exception("Configuration error, please check the logs.");
		}
	}
	
	public void logError(String message, Throwable t) {
		if (jiLogManager.isTrace(24) && logger != null) logger.log( message, t );
	}
	
	public void log(String message) {
		if (jiLogManager.isTrace(24) && logger != null) logger.log(message);
	}
	
	/**
	 * Exceptions from reading the address or session id are swallowed, so logging never interrupts
	 * a request.
	 */
	public void logRequest( RequestContext jiContext, String message) {
		if( jiLogManager.isTrace(24) ){
			try {
				log( jiContext.getRemoteAddress() + ":" + jiContext.getSessionId() +" " + message);
			} catch( Exception e ) {
				return;
			}
		}
	}
	
	/**
	 * Unlike logRequest, the prefixed message is built even when tracing is off; logError then
	 * decides whether anything is written.
	 */
	public void logRequestError(RequestContext jiContext, String message, Throwable t) {
		try {
			logError(jiContext.getRemoteAddress() + ":" + jiContext.getSessionId() +" " + message, t);
		} catch (Exception ex) {}
	}

	
	// implemented in extending classes
	public abstract Date getLastModified(RequestContext jiContext)
		throws IOException;

    // Checks whether the document was modified since the given date. If documents are uniquely identified returns false.
	public boolean isModifiedSince( Object modifiedObject, RequestContext jiContext)
		throws IOException {
		
		if (!uniqueIdentified) {

			Date requestModifiedDate = null;

			// Without a client date there is nothing to compare, so the document is reported as
			// modified and the repository is not queried.
			if( modifiedObject == null ) {
				String msg = "Modified date object is not set, assuming document has been modified (fallback)";
				logRequest(jiContext, msg);
				return true;
			} else {
				String msg = "Checking with respository whether document has been modified since: "+modifiedObject;
				logRequest(jiContext, msg);
			}
			
			// get the current date of the file in the repository
			Date repDocModifiedDate = getLastModified(jiContext);
			
			// Only checkMethod 0 is handled; any other value, including 1 for ETag, throws
			// IOException here.
			if (checkMethod==0) {
				if (modifiedObject instanceof Date) {
					requestModifiedDate = (Date) modifiedObject;
					// The comparison is strict: when the repository date equals the client's date,
					// for example both 10:00:00, the document counts as unchanged.
					if (repDocModifiedDate.after(requestModifiedDate)) {
						return true;
					} else {
						return false;
					}
				} else {
					String msg = "Modified date object incorrectly specified";
					logRequest(jiContext, msg);
					throw new IOException(msg);
				}
			} else {
				String msg = "Unknown method for checking whether a document has been modified.";
				logRequest(jiContext, msg);
				throw new IOException(msg);
			}
		} else {
			String msg = "Documents are uniquely identified, returning not modified";
			logRequest(jiContext, msg);
			return false;
		}
	}
	
	public void shutdown() {
		docUrlPrototype = null;
	}
		
	/**
	 * Not supported by this repository.
	 * @return Null
	 */
	public String newDocumentId() {
		return null;
	}
	
	/**
	 * Not supported by this repository.
	 * @return Null
	 */
	public RepositoryDocument createDocument(String documentId) throws IllegalArgumentException, IOException {
		return null;
	}
	
	protected DataSource wrapDataSource(DataSource ds) {
		// Wrapping is skipped when no remapping is configured or when the source is already a
		// UrlRewritingDataSource, so repeated calls do not stack wrappers; baseUrl comes from
		// RepositoryBase.
		if (repositoryOptions.isRemapping() && !(ds instanceof UrlRewritingDataSource)) {
			ds = new UrlRewritingDataSource(ds, repositoryOptions, super.baseUrl);
		}
		return ds;
	}

}
