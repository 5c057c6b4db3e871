/*
 * Declares the storage and logging contract for scheduled redaction burns, together with the names
 * of its property files, the property keys it reads and a table of default settings.
 * Implementations are initialised from a ConfigStore and a BurnMarker. They then create, fetch,
 * list, save, lock, unlock and delete jiScheduledBurn entries, report cancelled and completed
 * redactions, and return log data. Because it extends jiLogger, the same object also serves as a
 * logger.
 */
package ji.server.burner;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import ji.logging.jiLogger;
import ji.server.burner.data.RedactionPolicyWrapper;
import ji.server.repository.DocumentRepository;
import view.util.ConfigStore;

public interface RedactionPersistence extends jiLogger
{		
	public static final String BURN_MANAGER = "RedactionManager";
		
	public static final String propFilename = "burnmanager.properties";
	public static final String propFilename2 = "redaction.properties";

	public static final String trueStr = "true";
	public static final String falseStr = "false";

	/**
	 * Property keys; these values are the names looked up in the configuration, not the settings
	 * themselves.
	 */
	public static final String runOnStart = "run.on.start";
	public static final String delayToBurn = "delay.to.burn";
	public static final String maxParallelRedactions = "max.parallel.redactions";
	public static final String compressData = "compressScheduledData";
	
	public static final String userId = "userID";
	public static final String burnURL = "redaction.URL";
	public static final String burnServlet = "redaction.servlet";

	public static final String postURL = "upload.URL";
	public static final String postServlet = "upload.servlet";	
	public static final String postParameters = "upload.parameters";
	public static final String addDocIdParameter = "addDocIdParameter";
	
	public static final int BURN_DOCUMENT = 1;
	public static final int ANNOTATION_TEMPLATE = 2;
	public static final int TEMPLATE_DOCUMENT = 3;



	/**
	 * Each row pairs a property key with its default value; null marks a key that has no default
	 * here. For the file size row, 5242880 is 5 × 1024 × 1024 bytes.
	 */
	public static final String[][] config = 
	{
		{runOnStart,"true"},
		{burnURL,null},
		{burnServlet,null},
		{userId,null},
		{"logFileCount","10"},
		{"logFileSize","5242880"},  //each file size (5MB)
		
		{maxParallelRedactions,"5"},	
		{compressData,"true"},
	};

	public String[][] getParameterConfig();

	// Initialisation methods
	public void initialise(ConfigStore configStore, BurnMarker env) throws BurnException;		
	public DocumentRepository getRepositoryDocumentManager();
	public BurnMarker getEnvironment();
	public void init(String name);
	public boolean isConfigured();
	// config
	public RedactionConfiguration getConfiguration();
	
	
	public void close() throws BurnException;
	public void redactionCancelled(jiScheduledBurn burn) throws BurnException;
	public void redactionCompleted(jiScheduledBurn job) throws BurnException;
	public void deleteScheduledBurn(jiScheduledBurn burn) throws BurnException;
	
	public void setRedactionProcessor(ScheduledBurnProcessor p);
	
	public List getLogData(Map filter) throws BurnException;
	
	public long validateQueueId(long id) throws BurnException;
	
	public void unlockProcessArea();
	/**
	 * Only the locking half declares BurnException; unlocking declares no checked exception.
	 */
	public void lockProcessArea() throws BurnException;
	
	public String getDocURLParameters(jiScheduledBurn burn, boolean delete) throws UnsupportedEncodingException;
	
	/**
	 * The item count is passed straight through to the implementation.
	 */
	public BurnLog getBurnLog(jiScheduledBurn p_ScheduledBurn, int count) throws BurnException;

	public void traceBurn(String sMessage);	
	public void traceNet(String sMessage);
	public void trace(String sMessage);
	public void traceException(String sMessage, Throwable t);
	
	public long getPolicyTimeout();
	public File getTempDir();
	
	public jiScheduledBurn createScheduledBurn(boolean inList) throws BurnException;
	public jiScheduledBurn getScheduledBurn(String id) throws BurnException;
	public List getScheduledBurnItems(Map data) throws BurnException;
	public List getBurnList(jiScheduledBurn p_Parent) throws BurnException;
	public jiScheduledBurn saveScheduledBurn(jiScheduledBurn burn) throws BurnException;

	/**
	 * lock and unlock report their outcome as a boolean; unlock also accepts a
	 * RedactionPolicyWrapper.
	 */
	public boolean lock(jiScheduledBurn burn) throws BurnException;
	public boolean unlock(jiScheduledBurn burn) throws BurnException;
	public boolean unlock(RedactionPolicyWrapper policy) throws BurnException;
}
