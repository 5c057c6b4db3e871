package jibs;

import java.util.Vector;

import ji.logging.jiLogger;

import startji.logging.jiLogManager;

/**
 * Collects log messages and exceptions and also passes them
 * on to the jiLogManager.
 */
public class LogCollector implements LogSink
    {
    /** Used to store all the messages. */
    public Vector logEntries = null;
    /** Used to store all the exceptions. */
    private Vector exceptions = null;
    /** The name of the logger passed to the jiLogManager. */
    private String loggerName;
    /** States whether this is being traced. */
    private boolean tracing;

    /**
     * Construct the collector.
     * @param loggerName the name of the logger passed to the jiLogManager.
     */
    public LogCollector(String loggerName)
        {
        this.loggerName = loggerName;
        this.tracing = false;
        }

    /**
     * Adds an exception to the collection of exceptions.
     *
     * @param ex the exception that is to be logged.
     */
    public void addException(LoaderException ex)
        {
        // Both collections stay null until the first entry, so readers must allow for null.
        if (exceptions == null)
            {
            exceptions = new Vector();
            }
        exceptions.add(ex);
        // Each exception is both stored and sent to the log manager.
        jiLogManager.logTraceStackTrace(loggerName, ex);
        }

    /**
     * Write the message to the collection. Null messages are ignored.
     * @param message the text message to collect.
     */
    public void addLogEntry(String message, boolean display)
        {
        // A null message is neither stored nor passed on.
        if (message != null)
            {
            if (logEntries == null)
                {
                logEntries = new Vector();
                }
            // The display flag is passed on but not stored in the entry.
            logEntries.add(new LogEntry(message, display));
            jiLogManager.logText(loggerName, message);
            }
        }

    /**
     * Creates a jiLogger object that passes any log messages
     * to this collector.
     *
     * @param trace the flag passed with each collected message.
     * @return the {@code jiLogger} that will allow any log messages to be collected.
     */
    public jiLogger createLogger(boolean trace)
        {
        return new CollectingLogger(this, trace);
        }

    /**
     * Each log entry message is stored in a LogEntry.
     */
    class LogEntry
        {
        /** The text message. */
        String message;

        /**
         * Create a LogEntry for the given message.
         * @param message the text message to collect.
         */
        LogEntry(String message, boolean tracing)
            {
            // Only the message is kept.
            this.message = message;
            }
        }

    class CollectingLogger implements jiLogger
        {
        private boolean tracing;
        private LogSink sink;

        public CollectingLogger(LogSink sink, boolean tracing)
            {
            this.tracing = tracing;
            this.sink = sink;
            }

        /**
         * Write the message and exception to the sink.
         * @param message the text message that is to be logged.
         * @param th the exception associated with the message.
         */
        public void log(String message, Throwable th)
            {
            sink.addLogEntry(message, tracing);
            // Already wrapped exceptions are stored as they are. Anything else is wrapped,
            // including a null th, which gives a LoaderException with no cause.
            if (th instanceof LoaderException)
                {
                sink.addException((LoaderException)th);
                }
            else
                {
                sink.addException(new LoaderException(th));
                }
            }

        /**
         * Write the message to the sink.
         * @param message the text message that is to be logged.
         */
        public void log(String message)
            {
            sink.addLogEntry(message, tracing);
            }

        }

    }
