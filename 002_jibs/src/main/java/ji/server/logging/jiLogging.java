/*
 * Asynchronous file logger, shared per absolute log path: getLogging hands out one instance per
 * directory and name and records each parent using it, and closeLogging detaches a parent. Callers
 * format messages and add them to a pending batch under logLock; full batches move onto a queue
 * that a daemon thread drains about every 100 ms through flushLogs. Files rotate when the size
 * limit is reached or local midnight passes, shifting older copies up by one index and dropping
 * the oldest. state goes 2 (running), 1 (stopping), 0 (stopped); once it is not running, messages
 * go to the console. getLogData reads back the newest records.
 */
package ji.server.logging;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ji.logging.jiLogger;

import jibs.StringUtil;

import startji.logging.jiLogWriter;

public class jiLogging implements Runnable, jiLogger, jiLogWriter {
    public static final String DEBUG_KEY = "debugLogging"; // Enables debug logging
    public static final String LOG_FILE_KILOBYTES = "logFileSize"; // Max size of log
    public static final String LOG_FILE_COUNT = "logFileCount"; // Keep this many logfiles

    private boolean debug;
    /**
     * Registry of shared instances keyed by the absolute path of the current log file; it is read
     * and changed only under the class lock and its own monitor.
     */
    private static HashMap instances = new HashMap();
    private String logName;
    /**
     * logLock guards pending and queue, while logFileLock guards writer, logFile and rotation;
     * flushLogs takes them in that order, logLock first, and new String keeps each one a distinct
     * object rather than an interned literal.
     */
    private String logLock;
    private String logFileLock;
    private int batchSize;
    private ArrayList pending;
    private LinkedList queue;
    private File directory;
    private File logFile;
    /**
     * Index 0 is the file being written; higher indexes hold older rotated files.
     */
    private String[] fileNames;
    private DateFormat dateFormat;
    private PrintWriter writer;
    private Thread thread;
    /**
     * bytesWritten counts bytes written since the last rotation and is compared against
     * maxFileBytes.
     */
    private long bytesWritten, maxFileBytes;
    // 2 = running, 1 = stopping, 0 = stopped
    private int state;
    private HashSet parents;
    /**
     * When true, every formatted message ends with char 0, so getLogData can rejoin records that
     * span several lines.
     */
    private boolean terminateRecords;
    private long nextRollover;
    private String extension;
    private String messageFormat;
    
    /**
     * Other arguments are ignored when an instance already exists; for example, a second call for
     * logs/app.log from another parent reuses the first instance and only adds that parent.
     */
    public static synchronized jiLogging getLogging(String parent, boolean f_debug, String logName, File logDir, long maxFileBytes, int logfiles, boolean f_terminateRecords)
	throws IOException {
        jiLogging logging = null;
	String full = null;
	full=new File(logDir, logName).getAbsolutePath();
	if (f_debug)
	    System.out.println(parent + ": " + "logkey=" + full);
	synchronized(instances) {
	    if ((logging=(jiLogging)instances.get(full)) == null) {
	        logging = new jiLogging(parent, f_debug, logName, logDir, maxFileBytes, logfiles, f_terminateRecords);
		instances.put(full, logging);
		if (f_debug)
		    System.out.println(parent + ": " + "created logging " + full);
	     }
	    logging.addParent(parent);
	    if (f_debug)
		System.out.println(parent + ": " + "added to " + logging);
	}

        return logging;
    }

    /**
     * Only the first instance serving the parent is closed; the break ends iteration right after a
     * possible removal, so the key set is not walked again once it has changed.
     */
    public static synchronized void closeLogging(String parent) {
	jiLogging logging = null;
	String logName = null;
	for (Object key : instances.keySet()) {
	    logging = (jiLogging)instances.get(key);
	    if (logging.isServingParent(parent)) {
		logging.close(parent);
		if (logging.parents.isEmpty())
		    instances.remove(key);
	    	break;
	    }
	}
    }

    private jiLogging(String parent, boolean f_debug, String logName, File logDir, long maxFileBytes, int logfiles, boolean f_terminateRecords) throws IOException {
        debug = f_debug;
	parents = new HashSet();
	parents.add(parent);

	this.logName = logName;
	logLock = new String("logLock");
	logFileLock = new String("logFileLock");
	
	// Batches are queued when pending.size() == batchSize; the writer thread flushes the queue every 100 ms
	this.maxFileBytes = maxFileBytes;
	batchSize = 20;
	this.bytesWritten=0;
	this.terminateRecords = f_terminateRecords;
	noPrefix = false;
	
	// Milliseconds are not cleared, so nextRollover is tomorrow's local midnight plus the current
	// millisecond fraction; for example, an instance created at 15:30 first rolls over just after
	// 00:00.
	Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.HOUR_OF_DAY, 0);
	calendar.set(Calendar.MINUTE, 0);
	calendar.set(Calendar.SECOND, 0);
	nextRollover = calendar.getTimeInMillis() + 24 * 60 * 60 * 1000L;

	pending = new ArrayList(batchSize);
        queue = new LinkedList();
        directory = logDir;
        // logfiles must be at least 1, since fileNames[0] is always assigned.
        fileNames = new String[logfiles];
        String name = logName;
	extension = "";
	
	// "server.log" gives files server.log, server_1.log and so on, while "server.dat" keeps its
	// full name, giving server.dat_1; dot > 0 leaves a name starting with a dot unsplit.
	int dot = logName.lastIndexOf(".");	
	if (dot > 0) {
	    String suffix = logName.substring(dot);
	    if (suffix.length() > 1) {
	        suffix = suffix.substring(1); // strip '.'
	    }
	    if (suffix.length() == 3) {
	        if ("log".equalsIgnoreCase(suffix) || "txt".equalsIgnoreCase(suffix)) {
	            name = logName.substring(0, dot);
		    extension = "." + suffix;
	        }
	    }
	}
	fileNames[0] = name + extension;
        for (int i = 1; i < fileNames.length; i++)
            fileNames[i] = name + "_" + i + extension;

	dateFormat = DateFormat.getDateTimeInstance();	
	// The first attempt passes true; if it fails, the retry with false may reuse the existing
	// file, and a second failure is rethrown carrying its own message.
	try {
	    openLogFile(true);
	} catch (IOException ie) {
	    try {
	    	openLogFile(false);
	    } catch (IOException e) {
		throw new IOException("Error opeing the log file: " + e.getMessage());
	    }
	}

        // A daemon thread does not keep the JVM alive, and state must be 2 before start so that
        // run enters its loop.
        thread = new Thread(this, "jiLogging - " + this.logName);
	thread.setDaemon(true);
	state = 2;
	thread.start();
	if (debug)
	    System.out.println(logName + ": instantiation completed");
    }

    public void addParent(String f_parent) {
	parents.add(f_parent);
    }
	
    public boolean isServingParent(String f_parent) {
	return parents.contains(f_parent);
    }

    /**
     * Once set, noPrefix cannot be cleared; it suppresses the date prefix only when no
     * messageFormat is set.
     */
    private boolean noPrefix;
    public void setNoPrefix() {
	noPrefix = true;
    }

    /**
     * DateFormat is not thread-safe, so callers on different threads format under its monitor.
     */
    private String formatDate() {
	synchronized(dateFormat) {
	    return dateFormat.format(new Date());
	}
    }

    /**
     * The list is copied so the caller's list is never changed, and it is queued as a single batch
     * that bypasses pending; these entries never receive the messageFormat template or the record
     * terminator.
     */
    public void log(List msg) {
	int size = msg.size();
	ArrayList copy = new ArrayList(msg);
	if (state == 2) {
	    for (int i = 0; i < size; i++) {
		if (!noPrefix)
		    copy.set(i, formatDate() + " - " + copy.get(i));
	    }

	    synchronized(logLock) {
		queue.addLast(copy);
	    }
	} else {
	    for (int i = 0; i < size; i++) {
		if (noPrefix)
		    System.out.println(copy.get(i));
		else
		    System.out.println(formatDate() + " - " + copy.get(i));
	    }
	}
    }

    public boolean createFormattedMessage() {
	return true;
    }
	
    /**
     * Without a template the result is "date - message"; with one, only the first occurrence of
     * each placeholder is replaced, in the caller's thread.
     */
    private String formatMessage(String rawMessage) {
	StringBuffer buf = new StringBuffer();
	if (StringUtil.isEmpty(messageFormat)) {
	    if (!noPrefix)
	    	buf.append(formatDate() + " - ");
	    buf.append(rawMessage);
	} else {
	    if (lastCallTime <= 0) {
		lastCallTime = System.currentTimeMillis();
		startTime = System.currentTimeMillis();
	    }
	    // Each value is left-padded and then cut to its last 9 digits, so 1234 ms since start and
	    // 56 ms since the last call give "(000001234/000000056)"; longer values lose their high
	    // digits.
	    String sinceStart = "000000000" + (System.currentTimeMillis() - startTime);
	    String sinceLast = "000000000" + (System.currentTimeMillis() - lastCallTime);
	    lastCallTime = System.currentTimeMillis();

	    buf.append(messageFormat);
	    int index = -1;
	    if ((index = buf.indexOf(TEXT_PARAM)) != -1) {
		buf.replace(index, index + TEXT_PARAM.length(), rawMessage);
	    }
	    if ((index = buf.indexOf(THREADID_PARAM)) != -1) {
		buf.replace(index, index + THREADID_PARAM.length(), Thread.currentThread().getName());
	    }
	    if ((index = buf.indexOf(DATETIME_PARAM)) != -1) {
		String dateTime = formatDate();
		buf.replace(index, index + DATETIME_PARAM.length(), dateTime);
	    }
	    if ((index = buf.indexOf(TIMEPROCESSING_PARAM)) != -1) {
		String timing = "(" + 
				sinceStart.substring(sinceStart.length() - 9, sinceStart.length()) + "/" +
				sinceLast.substring(sinceLast.length() - 9, sinceLast.length()) +
				")";
		buf.replace(index, index + TIMEPROCESSING_PARAM.length(), timing);
	    }
	}
	if (terminateRecords)		
	    buf.append((char)0);
	return buf.toString();
    }

    /**
     * When the queue holds more than 50 batches, the calling thread flushes it itself while
     * holding logLock, and a failed flush stops the logger.
     */
    public void log(String message) {
	if (state == 2) {
	    if (debug)
	        System.out.println(logName + " logging:  " + message);

	    String entry = formatMessage(message);

	    synchronized(logLock) {
		pending.add(entry);
		if (pending.size() == batchSize) {
		    queue.addLast(pending);
		    pending = new ArrayList(batchSize);
		}
		if (queue.size() > 50) {
		    try {
		        flushLogs();
		    } catch (IOException ie) {
			state = 0;
			ie.printStackTrace();
		    }
		}
	    }
	} else
	    System.out.println("ViewOne:  " + message);
    }

    public void logStackTrace(Throwable t) {
	log(null, t);
    }

    public void logText(String s) {
	log(s);
    }

    /**
     * The existing current file is reused only when f_append is false and the file is below
     * maxFileBytes; every other case goes through createLogFile, which rotates.
     */
    private void openLogFile(boolean f_append) throws IOException {
	if (debug)
	    System.out.println("openLogFile: " + logName);

	logFile = new File(directory, fileNames[0]);
	if (logFile.exists()) {
	    if (logFile.length() < maxFileBytes && !f_append) {
		writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(logFile, true)));
	    } else
		createLogFile();
	} else
	    createLogFile();
    }

    /**
     * With three names it walks from oldest to newest: name_2 is deleted, name_1 is renamed to
     * name_2, the writer is closed, name is renamed to name_1, and a fresh name is opened. With
     * one name, no rename happens and the file is truncated.
     */
    private PrintWriter createLogFile() throws IOException {
        if (debug)
	    System.out.println("CreateLogFile():  " + logName);

        synchronized(logFileLock) {
	    File destination = null;
	    File source = null;
	    File d = null;
	    boolean doit = false;
	    int top = fileNames.length - 1;
	    for (int i = top; i >= 0; i--) {
		source = new File(directory, fileNames[i]);
		d = new File(directory, fileNames[i]);
		// Missing older files are skipped, but destination still advances on each pass, so each
		// file moves up by exactly one index.
		doit = (i == 0 || source.exists());
		if (doit) {
		    if (i == top && i > 0) {
			source.delete();
			if (debug)
			    System.out.println(logName + ".createLogFile(): deleted file " + source.getName());
		    } else {
		        if (i == 0 && writer != null) {
			    writer.flush();
			    writer.close();
			    if (debug)
			        System.out.println(logName + " closed.");
			}
			if (destination != null && source.exists() && !source.renameTo(destination)) {
			    throw new IOException("Unable to rename \n\t" + source.getAbsolutePath() + " to \n\t"  + destination.getAbsolutePath());
			}
			if (i == 0) {
			    logFile = d;
			    writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(logFile, top > 0)));
			    if (debug)
				System.out.println(logName + ".createLogFile(): logFile=" + logFile.getAbsolutePath());
			}
		    }
		}
		destination = d;
	    }

	    bytesWritten = 0;
        }

	return writer;
    }

    /**
     * A parent is removed only while state is not 0, and stopping starts only when no parents
     * remain; the caller then waits up to 10 s for run to drain and close.
     */
    public void close(String parent) {
	if (debug)
	    System.out.println("Closing logfile:  " + logName + " for " + parent);
	
	if (state != 0) {
	    parents.remove(parent);
	    if (thread.isAlive()) {
	        if (parents.isEmpty()) {
		    state = 1;
		    try {
			thread.join(10000);
			if (state == 0) {
			    if (debug)
			        System.out.println("Closed logfile: " + logName + " for " + parent);
			} else
				System.out.println("Failed to close logfile: " + logName + " for " + parent);
		    } catch (InterruptedException ie) {
		    }
		} else {
		    if (debug)
			System.out.println(logName + " close: still in use by another service (" + parents + ")");
		}
	    } else
		if (debug)
		    System.out.println(logName + " close: not active.");
	} else
	    if (debug)
	        System.out.println(logName + " close: not running.");
    }

    /**
     * An IOException from flushLogs sets state to 0, which ends the timed loop; the loop after it
     * still drains the rest, which flushLogs then prints to the console.
     */
    public void run() {
	while (state == 2) {
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException ie) {
	    }

	    try {
		flushLogs();
	    } catch (IOException ie) {
		state = 0;
	    }
	}
	while (queue.size() > 0 || pending.size() > 0) {
	    try {
		flushLogs();
	    } catch (IOException ie) {
		state = 0;
	    }
        }

	state = 0;
	if (writer != null) {
	    writer.flush();
	    writer.close();
	    if (debug)
	        System.out.println(logName + ": output flushed and closed. ");
	}
    }

    /**
     * Batches are written under both locks, and after each batch the size and midnight checks may
     * rotate the file.
     */
    private void flushLogs() throws IOException {
	ArrayList list = null;
	String data = null;
	int currentLoop = 0;
	boolean fCreateLogFile = false;

        if (queue.size() > 0) {
	    int pendingLoop = queue.size();
            synchronized(logLock) {
            synchronized(logFileLock) {
		while (pendingLoop-- > 0) {
		    if (!queue.isEmpty()) {
			try {
			    list = (ArrayList)queue.removeFirst();
			} catch (Exception e) {
			    if (debug)
			        e.printStackTrace();
			    continue;
			}
			int size = list.size();
			for (int i = 0; i < size; i++)
			    if (state != 0) {
				// Write to file; the writer is flushed at the end.
				data = (String)list.get(i);
				// Bytes are counted in the default charset and leave out println's line separator,
				// so the real file size slightly exceeds bytesWritten.
				byte dta[] = data.getBytes();
				writer.println(list.get(i));
				bytesWritten += dta.length;
			} else // Once stopped, print to the console instead of the log file.
			    System.out.print(list.get(i));
		    }
	    	    
		    if (debug)
			System.out.println(logName+ ".flushLogs(): capacity remaining = " +
					      (maxFileBytes - bytesWritten));

		    // A size rotation leaves nextRollover unchanged, and each midnight check advances it
		    // by only one day, so after several idle days the next batches rotate once per check
		    // until it catches up.
		    fCreateLogFile = bytesWritten >= maxFileBytes;
		    boolean fRollOver = false;
		    if (!fCreateLogFile && System.currentTimeMillis() > nextRollover) {
			fRollOver = true;
			nextRollover += (24 * 60 * 60 * 1000);
		    }

		    // Rotation happens only while running; during shutdown, the remaining batches go to
		    // the current file.
		    if (state == 2 && (fCreateLogFile || fRollOver)) {
			writer.flush();
			try {
			    createLogFile();
			} catch (FileNotFoundException fnf) {
			    fnf.printStackTrace();
			    state = 0;
			} catch (Exception e) {
			    e.printStackTrace();
			    state = 0;
			}
		    }
	        }
	    }
	    }
	    // Once the queue and pending are drained, a stopping logger is marked stopped.
	    if (state == 1 && queue.isEmpty() && pending.isEmpty())
		state = 0;
        } else
	if (pending.size() > 0) {
	    synchronized(logLock) {
		queue.addLast(pending);
		flushLogs();
		pending = new ArrayList(batchSize);
	    }
	}
	writer.flush();
    }

    /**
     * Records come back newest first, starting from the current file and moving to older ones
     * until lines is met; for example, with lines = 5 and 3 records in the current file, the last
     * 2 records of name_1 follow.
     */
    public List getLogData(int lines) throws IOException {
	flushLogs();
        LinkedList predecessor = new LinkedList();
	ArrayList data = new ArrayList(lines);
	BufferedReader reader = null;
	String line = null;
	StringBuffer record = null;

	File file = null;
	synchronized(logFileLock) {
	    for (int i = 0; i < fileNames.length && lines > 0; i++) {
		try {
		    file = new File(directory, fileNames[i]);
		    if (file.exists()) {
			reader = new BufferedReader(new FileReader(file));
			line = reader.readLine();
			if (line != null)
			    record = new StringBuffer(line);
			
			while ((line = reader.readLine()) != null) {
			    if (debug)
				System.out.println(logName + ".getLogData(): " + record);
			    // A record ends only at a line ending in char 0, so without terminateRecords a
			    // whole file reads back as one record.
			    if (record.length() > 0 && record.charAt(record.length() - 1) == 0) {
			        predecessor.addFirst(record.substring(0, record.length() - 1));
			        if (predecessor.size() > lines)
			            predecessor.removeLast();
				record = new StringBuffer(line);
			    } else {
			        record.append("\n").append(line);
			    }
			}

			if (record != null) {
			    if (record.length() > 0 && record.charAt(record.length() - 1) == 0)
				record.setLength(record.length() - 1);
			    predecessor.addFirst(record);
			    if (predecessor.size() > lines) {
				predecessor.removeLast();
			    }
			}
		  
			lines -= predecessor.size();
			while (predecessor.size() > 0) {
			    data.add(predecessor.removeFirst());
			}
			reader.close();
			reader = null;
		    }
		} catch (IOException ie) {
		    System.err.println(ie.getMessage() + ": " + fileNames[i]);
		    throw ie;
		} finally {
		    if (reader != null)
			reader.close();
		}
	    }
	}

	return data;
    }

    /**
     * The stack trace is printed into memory and converted with the default charset, then logged
     * as a single message, either alone or after msg and a newline.
     */
    public void log(String msg, Throwable e) {
	ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
	PrintWriter writer = new PrintWriter(os);
	e.printStackTrace(writer);
	writer.close();
	String trace = new String(os.toByteArray());
	if (msg == null)
	    log(trace);
	else
	    log(msg + "\n" + trace);

    }

    @Override
    public String toString() {
	return logName + ": running=" + (state == 2) + "; serving " + parents;
    }

    public void setMessageFormat(String format) {
	this.messageFormat = format;
    }

    /**
     * Template placeholders replaced by formatMessage.
     */
    public static final String THREADID_PARAM = "<<threadid>>";
    public static final String DATETIME_PARAM = "<<datetime>>";
    public static final String TIMEPROCESSING_PARAM = "<<timeprocessing>>";
    public static final String TEXT_PARAM = "<<textmessage>>";
    /**
     * These timing fields are static, so every instance shares one start time and one last-call
     * time.
     */
    private static long lastCallTime = 0;
    private static long startTime = 0;
}
