package ji.server.burner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.Properties;

import view.util.ConfigStore;

/**
 * Burn log representation.
 */

public class BurnLog {
    private File logFile;
    private Properties entries = new Properties();
    private PrintWriter writer;
    private String burnId;
    private int maxAttempts;
    private DateFormat dateFormat;
    private int successCount;
    private int totalCount;
    private int finishedCount;

    /** 
     * Create a BurnLog object
     * @param burnDirectory path to the directory where the burn log is to be
     * created, or where it was created and can be accessed
     * @param burn The burn schedule record associated with the log
     * @param totalCount the total number of entities to be sent in the batch burn to which
     * the log is associated.
     * @exception IOException if the existing log file cannot be read.
     */

    public BurnLog( File burnDirectory, jiScheduledBurn burn, int totalCount ) throws IOException {
	ConfigStore prefs = null;

	burnId = burn.getId();
	// -1 means computeStatus has not run yet, and the two count getters throw until it does.
	successCount = -1;
	this.totalCount = totalCount;
	try {
	    prefs = burn.getBurnPolicy().getPolicy().getOptions();
	} catch( Exception e ) {
	    // ignore
	}
	if( prefs == null )
	    maxAttempts = 3;
	else
	    maxAttempts = prefs.getInt( "maxBurnAttempts", 3 ); // default: 3
	// Whatever the preferences give, a failing entry is retried until its 100th failed attempt.
	maxAttempts = 100; // active override
	dateFormat = jiBurnScheduleConstants.DEFAULT_DATE_FORMAT;
	// The directory must already exist, and the log is kept as burnId + ".log" inside it.
	if( burnDirectory.isDirectory() ) {
	    logFile = new File( burnDirectory, burnId + ".log" );
	    if( logFile.exists() ) {
		FileInputStream in = null;
		try {
		    in = new FileInputStream( logFile );
		    // Loaded lines stay raw strings keyed by burn key until getEntry parses them. When a
		    // key appears more than once, the last line wins.
		    entries.load( in );
		} finally {
		    if( in != null )
			in.close();
		}
	    }
	} else 
	    throw new IllegalArgumentException( "Invalid directory for burn log: " + burnDirectory );

    }

    /**
     * Write a log message for a specific entity in a batch burn and increment the count
     * of the number of entities that are finished.
     * @param burnKey key of the entity in the log
     * @param label document title recorded for the entity
     * @param resultCode result code of the burn attempt
     */

    public synchronized void logEntry( String burnKey, String label, int resultCode ) throws IOException {
	BurnLogEntry entry = getEntry( burnKey );

	if( entry == null ) {
	    entry = new BurnLogEntry( resultCode, burnKey, label, maxAttempts );
	    entries.put( burnKey, entry );
	} else {
	    entry.update( resultCode, label, maxAttempts );
	}

	// The writer opens in append mode, so a resumed burn adds lines to the same file.
	if( writer == null )
	    writer = new PrintWriter( new FileWriter( logFile, true ) );

	// Every call counts one finished entity, retries included, as does markFinished. isComplete
	// needs an exact match with totalCount.
	finishedCount++;
	if( resultCode == 3 && successCount != -1 )
	    successCount++;
	writer.println( entry.format( dateFormat ) );
	writer.flush();
    }

    public synchronized void markFinished() {
	finishedCount++;
    }

    public synchronized boolean isRetrying( String burnKey ) {
	BurnLogEntry entry = getEntry( burnKey );

	if( entry == null )
	    return true;
	else
	    return entry.isRetrying();
    }

    public synchronized boolean isSuccess( String burnKey ) {
	BurnLogEntry entry = getEntry( burnKey );

	if( entry == null )
	    return false;
	else
	    return entry.isSuccess();
    }

    /**
     * Get the status code for the batch burn from the log entries.
     */
    public synchronized int computeStatus() {
	BurnLogEntry entry = null;
	int successes = 0;
	// 49 means every entry succeeded, 150 none did, and 151 some did. With no entries, 0 == 0
	// gives 49.
	int status = 150;

	// The success count is also recorded here.
	for( Iterator itr = entries.keySet().iterator(); itr.hasNext(); ) {
	    String burnKey = (String)itr.next();
	    entry = getEntry( burnKey );
	    if( entry == null )
		continue;
	    if( entry.isSuccess() )
		successes++;
	}

	if( successes == entries.size() )
	    status = 49;
	else if( successes == 0 )
	    status = 150;
	else
	    status = 151; // combination

	successCount = successes;
	return status;
    }

    /**
     * get the count of burns that were successful.
     */
    public String getSuccessCount() {
	if( successCount == -1 )
	    throw new IllegalStateException( "jiBurnLog.getStatus() must be called before this method can be used." );
	return Integer.toString( successCount );
    }

    /**
     * get the count of burns that have not succeeded.
     */
    public String getPendingCount() {
	if( successCount == -1 )
	    throw new IllegalStateException( "jiBurnLog.getStatus() must be called before this method can be used." );
	// Pending covers every non-successful entry: retrying, failed or ignored.
	return Integer.toString( entries.size() - successCount );
    }

    /**
     * Test whether all entities in a batch burn have retired from the burning status.
     * @return boolean indicating whether the batch burn has completed.
     */
    public synchronized boolean isComplete() {
	return( totalCount == finishedCount );
    }

    /**
     * Close the burn log and release resources
     */

    public synchronized void close() {
	if( writer != null ) {
	    writer.flush();
	    writer.close();
	}
    }

    /**
     * Raw strings loaded from the file are parsed on first access and put back in place of the
     * string.
     */
    private BurnLogEntry getEntry( String burnKey ) {
	BurnLogEntry result = null;

	if( entries.containsKey( burnKey ) ) {
	    Object entry = entries.get( burnKey );
	    if( entry instanceof BurnLogEntry )
		result = (BurnLogEntry)entry;
	    else {
		result = new BurnLogEntry( burnKey, (String)entry );
		entries.put( burnKey, result );
	    }
	}
	return result;
    }
}
